/*
 * Runs MainActivity's Google Play billing path against a PlayStoreBilling service under
 * Robolectric. playStore makes the bind intent resolve and the bind return that service, so launch
 * lets IabHelper setup complete. The tests cover an owned purchase whose signature does not
 * verify, product details reported through TyGooglePlay messages, and three purchases that each
 * end in the failure callback.
 */
package com.obrotia.z.hk;

import static com.obrotia.z.hk.MainActivityTest.launch;
import static com.obrotia.z.hk.UnityLog.await;
import static com.obrotia.z.hk.UnityLog.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.PlayStoreBilling;
import com.obrotia.z.hk.util.IabHelper;
import com.obrotia.z.hk.util.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The exact message a failed purchase sends; every pay case below must end with it.
     */
    private static final String FAILURE = "TyGooglePlay.PayCallback: {\"result\":\"failure\"}";

    /** Registers the Play Store stand-in as the billing service that every bind reaches. */
    public static PlayStoreBilling playStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Without this service and its intent filter, queryIntentServices in IabHelper.startSetup
        // finds nothing and setup fails at once.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        PlayStoreBilling store = new PlayStoreBilling(app);
        // Binds to that component now return the PlayStoreBilling binder, so onServiceConnected
        // runs with it.
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);
        return store;
    }

    @Test
    public void setupSucceedsAndOwnedPurchaseWithoutValidSignatureIsNotConsumed() throws Exception {
        PlayStoreBilling store = playStore();
        store.addPurchase("z_money_6", "token-1");
        launch();
        // isInit must already be true right after launch, which shows setup succeeded against the
        // registered service.
        assertTrue(GooglePlayUtils.isInit);
        settle();
        final Inventory[] owned = new Inventory[1];
        GooglePlayUtils.mHelper.queryInventoryAsync(false, null, null, (result, inventory) -> owned[0] = inventory);
        settle();
        // The owned purchase's signature does not verify with the app key, so queryInventory
        // leaves it out of the inventory.
        assertFalse(owned[0].hasPurchase("z_money_6"));
        // The store still lists the product as owned, so nothing consumed it.
        assertTrue(store.getPurchases(3, "com.obrotia.z.hk", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("z_money_6"));
    }

    @Test
    public void getAllSkuSendsTheStoreDetails() throws Exception {
        PlayStoreBilling store = playStore();
        MainActivity activity = launch();
        activity.getAllSku();
        // With no products in the store, the details callback carries an empty JSON array.
        assertEquals("TyGooglePlay.GetAllSkuInfoCallback: []", await("TyGooglePlay."));
        // Clearing the log keeps await from matching the earlier callback.
        ShadowLog.clear();
        store.addProduct("z_money_6", "$0.99");
        activity.getAllSku();
        String details = await("TyGooglePlay.");
        assertTrue(details, details.contains("\"productId\":\"z_money_6\"") && details.contains("$0.99"));
    }

    @Test
    public void payOpensPurchaseScreenAndFailsUnlessVerified() throws Exception {
        playStore().addProduct("z_money_6", "$0.99");
        MainActivity activity = launch();
        settle();
        activity.pay("z_money_6", "order-1");
        // pay must open the purchase screen with request code 100.
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        try {
            // The purchase holds IabHelper's operation flag until its result comes back, so any
            // other operation is refused.
            GooglePlayUtils.mHelper.queryInventoryAsync(false, null, null, (result, inventory) -> { });
            fail("a second operation started during the purchase");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A cancelled result answers the purchase listener, which sends the failure message.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(FAILURE, await("TyGooglePlay.PayCallback"));

        settle();
        ShadowLog.clear();
        activity.pay("z_money_6", "order-2");
        // This result has RESPONSE_CODE 0 and purchase data, yet it still fails because its
        // signature does not verify with the app key.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"z_money_6\",\"purchaseToken\":\"token-2\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertEquals(FAILURE, await("TyGooglePlay.PayCallback"));

        settle();
        ShadowLog.clear();
        // A product the store does not offer must also end in the failure message.
        activity.pay("z_unknown", "order-3");
        assertEquals(FAILURE, await("TyGooglePlay.PayCallback"));
    }
}
