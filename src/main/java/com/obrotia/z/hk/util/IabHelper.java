/*
 * Drives one-time ("inapp") billing through the bound IInAppBillingService. startSetup binds the
 * service and checks that it is supported; after that, purchases, inventory queries and consumes
 * all call mService. The single field mAsyncOperation guards all three: flagStart claims it under
 * the object lock and throws if it is taken, and flagEnd frees it. Background operations free it
 * on the main thread just before answering. A purchase frees it only in endPurchase, which runs
 * either from a failed launch or from handleActivityResult. New and owned purchases count only
 * when verifyPurchase accepts their signature.
 */
package com.obrotia.z.hk.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3, type "inapp") over
 * IInAppBillingService. One asynchronous operation runs at a time: an inventory query, a consume,
 * or a purchase, which lasts until its result reaches handleActivityResult. A purchase counts only
 * when its signature verifies with the app's public key.
 */
public class IabHelper {
    /**
     * Public so that IabResult.isSuccess can compare against it; the store's success code is 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported by startSetup when no service matches the bind intent or the bind is refused.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own result codes.
    private static final int ERROR_REMOTE_EXCEPTION = -1;
    private static final int ERROR_BAD_RESPONSE = -2;
    private static final int ERROR_VERIFICATION_FAILED = -3;
    /**
     * Used whenever the activity result is RESULT_CANCELED, before any response code is looked at.
     */
    private static final int ERROR_USER_CANCELLED = -4;
    private static final int ERROR_SEND_INTENT_FAILED = -5;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * Answers from background operations are posted here, so listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set in onServiceConnected, and cleared on disconnect and in dispose.
     */
    private IInAppBillingService mService;
    /**
     * Assigned only after bindService succeeds, so dispose unbinds only a connection that was
     * actually bound.
     */
    private ServiceConnection mServiceConn;
    /**
     * Holds the name of the operation under way, or null when idle. It is read and written only
     * inside the synchronized flagStart and flagEnd.
     */
    private String mAsyncOperation;
    private int mPurchaseRequestCode;
    /**
     * Non-null only while a purchase waits for its activity result. Together with
     * mPurchaseRequestCode, it decides whether handleActivityResult claims a result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation starts while another is under way. */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The key is not decoded here but on every verifyPurchase call, so a key that does not decode
     * surfaces as failed verifications, not as a constructor error.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mBase64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports API 3 "inapp". Fails at once when no
     * service answers the bind intent.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package means only a service from that package can match the intent.
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Any non-zero code passes through as the result's response, so isSuccess is
                    // false for it.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed during setup: " + e);
                }
                logDebug("Setup: " + result);
                // ServiceConnection callbacks arrive on the main thread, so the setup listener
                // runs there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // If no service matches, or the bind is refused, the listener is called before startSetup
        // returns, with code 3, and mServiceConn stays null.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on this device."));
            return;
        }
        mServiceConn = connection;
    }

    /**
     * Unbinds the billing service. Not allowed while an operation is under way.
     */
    public void dispose() throws IabAsyncInProgressException {
        flagStart("dispose"); // only checks that nothing is under way
        flagEnd();
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for sku with requestCode. The purchase stays under way
     * until handleActivityResult gets that request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Claims the operation flag first, so an operation already under way makes this throw
        // before the service is touched.
        flagStart("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy request ends the purchase at once, which frees the flag; the listener
            // is called before launchPurchaseFlow returns.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchase(listener, new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so a result that arrives for requestCode can be
            // matched to this purchase.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            // From here the purchase stays under way, holding the flag, until handleActivityResult
            // sees requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener means a stray result with the same request code is not taken
            // for this failed purchase.
            mPurchaseListener = null;
            endPurchase(listener, new IabResult(ERROR_SEND_INTENT_FAILED, "Purchase screen did not open: " + e), null);
        } catch (RemoteException e) {
            endPurchase(listener, new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed: " + e), null);
        }
    }

    /**
     * Returns false unless requestCode is the one of the purchase under way. Otherwise ends that
     * purchase and answers its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a purchase under request code 100, a result for 10 returns false and
        // leaves the purchase waiting.
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so a repeated result for the same code returns false.
        mPurchaseListener = null;

        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // With no data the response is -2. A data intent that lacks RESPONSE_CODE counts as 0
        // through getResponseCode.
        int response = data == null ? ERROR_BAD_RESPONSE : getResponseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // Cancel is checked first, so it wins whatever the extras say. Example: RESULT_OK with
        // code 7 gives 7, and another result code with code 0 gives -2.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : ERROR_BAD_RESPONSE,
                    "Purchase failed with result code " + resultCode);
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(ERROR_BAD_RESPONSE, "Purchase result carries no purchase data.");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature did not verify.");
        } else {
            try {
                // Throws JSONException when productId or purchaseToken is missing.
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data is not valid JSON: " + e);
            }
        }
        // Every path that claims the result ends here, freeing the flag before the listener runs.
        endPurchase(listener, result, purchase);
        return true;
    }

    private void endPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        // flagEnd runs before the listener, so the listener may start the next operation.
        flagEnd();
        logDebug("Purchase: " + result);
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Off the main thread, collects the owned "inapp" purchases whose signatures verify, and with
     * querySkuDetails asks for the details of moreItemSkus. Answers on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Filled on the worker thread and handed to the listener even on failure, in which case it
        // may hold only part of what was read.
        final Inventory inventory = new Inventory();
        runAsync("queryInventory", new AsyncOperation() {
            @Override
            IabResult work() throws RemoteException {
                return queryInventory(inventory, querySkuDetails, moreItemSkus);
            }

            @Override
            void answer(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus)
            throws RemoteException {
        String continuationToken = null;
        // Pages through the owned purchases until the store sends no continuation token.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A failure on any page stops the whole query; purchases added from earlier pages
            // remain in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK || purchases == null || signatures == null) {
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : ERROR_BAD_RESPONSE,
                        "Owned purchases could not be read.");
            }
            for (int i = 0; i < purchases.size(); i++) {
                // The two lists are parallel: signature i belongs to purchase i.
                if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                    logDebug("Owned purchase left out, its signature did not verify: " + purchases.get(i));
                    continue;
                }
                try {
                    inventory.addPurchase(new Purchase(purchases.get(i)));
                } catch (JSONException e) {
                    // A purchase that verified but does not parse ends the query with -2.
                    return new IabResult(ERROR_BAD_RESPONSE, "Owned purchase is not valid JSON: " + e);
                }
            }
            // getString gives null when the key is absent, and TextUtils.isEmpty treats both null
            // and "" as the last page.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        // Details are requested only when asked for and there is at least one product id. The ids
        // are copied because putStringArrayList takes an ArrayList.
        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            int response = getResponseCode(skuDetails);
            ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || details == null) {
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : ERROR_BAD_RESPONSE,
                        "Product details could not be read.");
            }
            logDebug("Product details: " + details);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
    }

    /**
     * Off the main thread, consumes the purchase's token so the product can be bought again.
     * Answers on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        runAsync("consume", new AsyncOperation() {
            @Override
            IabResult work() throws RemoteException {
                // The token comes from the purchase JSON, and the store's response code passes
                // through unchanged.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Consumed " : "Could not consume ") + purchase.getSku());
            }

            @Override
            void answer(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** Work for a background thread, and its answer for the main thread. */
    private abstract static class AsyncOperation {
        /**
         * Runs on the worker thread. runAsync turns a RemoteException thrown here into result -1.
         */
        abstract IabResult work() throws RemoteException;

        /**
         * Runs on the main thread, after the flag has been freed.
         */
        abstract void answer(IabResult result);
    }

    private void runAsync(String name, final AsyncOperation operation) throws IabAsyncInProgressException {
        // Claimed on the caller's thread, so a busy helper throws synchronously and no thread is
        // started.
        flagStart(name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    result = operation.work();
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed: " + e);
                }
                // Copied into a final variable so the posted Runnable can read it.
                final IabResult answer = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Freed before answering, so the answer may start another operation right
                        // away.
                        flagEnd();
                        operation.answer(answer);
                    }
                });
            }
        }).start();
    }

    /**
     * SHA1withRSA over the purchase JSON, checked with the base64 X.509 public key. A key or
     * signature that does not decode fails.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            byte[] key = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // The signature covers these exact UTF-8 bytes, so any change to the JSON text fails
            // verification.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // Base64 that does not decode throws IllegalArgumentException, which the catch below
            // turns into false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /** RESPONSE_CODE as an int; the store may send it as a long, and leaves it out when it is 0. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle and a missing key both count as 0. Example: Long 6 gives 6, while a String
        // "6" gives -2.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }

    private synchronized void flagStart(String operation) throws IabAsyncInProgressException {
        // Example: while queryInventory runs, consume throws "Cannot start consume while
        // queryInventory is under way."
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Cannot start " + operation + " while " + mAsyncOperation + " is under way.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEnd() {
        mAsyncOperation = null;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
