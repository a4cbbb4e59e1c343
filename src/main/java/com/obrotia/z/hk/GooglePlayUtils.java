/*
 * Wraps an in-app billing helper for a Unity game and reports results to the Unity object
 * "TyGooglePlay" through UnitySendMessage. All state is static. init creates mHelper and, once
 * setup succeeds, fills productNameList and consumes any product already owned. pay runs a
 * purchase and then consumes it, while getAllSku queries product details directly from the billing
 * service. use and queryhas call each other, so owned products from the list are consumed one per
 * round trip, and after destory, init must run again before any other call.
 */
package com.obrotia.z.hk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obrotia.z.hk.util.IabHelper;
import com.obrotia.z.hk.util.IabResult;
import com.obrotia.z.hk.util.Inventory;
import com.obrotia.z.hk.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayUtils {
    public static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private static final String TAG = "Obrotia";
    public static  IabHelper mHelper;
    private static String sku;
    /**
     * Becomes true only in a successful setup callback and is reset to false when setup fails.
     */
    public static  boolean isInit=false;
    /**
     * Stays null until initList runs, which happens after a successful setup or on the first
     * getAllSku; queryhas and queryInventory read it without checking.
     */
    private static ArrayList<String> productNameList;
    public static String getSku(){
        return sku;
    }

    /**
     * Setup is asynchronous: the listener runs later, and purchases or queries made before it
     * succeeds have no ready helper.
     */
    public static void  init(Context context) {
        mHelper=new IabHelper(context,KEY);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "**** TrivialDrive Error: " + result);
                    isInit=false;
                    return;
                }
                Log.e(TAG, "Setup finished.");
                isInit=true;
                // The list must exist before queryhas, which iterates over it.
                initList();
                queryhas();
                if (mHelper == null) return;
            }
        });
    }
    /**
     * Builds a new list on every call, so calling it again does not duplicate entries.
     */
    static void  initList(){
        productNameList = new ArrayList<>();
        productNameList.add("z_money_6");
        productNameList.add("z_money_30");
        productNameList.add("z_money_68");
        productNameList.add("z_money_128");
        productNameList.add("z_money_328");
        productNameList.add("z_money_648");
        productNameList.add("z_daily_6");
        productNameList.add("z_daily_3");
        productNameList.add("z_daily_1");
        productNameList.add("z_limit_328");
        productNameList.add("z_limit_648");
        productNameList.add("z_limit_128");
        productNameList.add("z_limit_68");
        productNameList.add("z_limit_30");
        productNameList.add("z_vip_68");
        productNameList.add("z_month");
        productNameList.add("z_week");
        productNameList.add("z_passcard");
        productNameList.add("z_passcardpro");
    }
    public static  void getAllSku(IInAppBillingService mService,Context context){
        Bundle querySkus = new Bundle();
        if(productNameList==null){
            initList();
        }
        querySkus.putStringArrayList("ITEM_ID_LIST",productNameList);
        try{
            String packageName = context.getPackageName();
            // Uses billing API version 3 and type "inapp". A RESPONSE_CODE of 0 means success; any
            // other code sends nothing to Unity.
            Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.e("HuaHuaCai", "response == " + skuDetails.toString());
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.e("HuaHuaCai", "Count:" + responseList.toString());
                // DETAILS_LIST holds one JSON string per product, and ArrayList.toString joins
                // them as "[a, b]" into a single message.
                UnityPlayer.UnitySendMessage("TyGooglePlay", "GetAllSkuInfoCallback", responseList.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Request code 100 is the value the helper matches when the purchase result comes back, and
     * callbackInfo travels with the purchase as extra data. If another helper operation is already
     * running, the exception is only printed and Unity gets no PayCallback.
     */
    public static void   pay(Activity context,final String productID,String callbackInfo){
        try {
            mHelper.launchPurchaseFlow(context, productID, 100,new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                  JSONObject jsonObject=new JSONObject();
                    if(result.isSuccess()){
                        try {
                            jsonObject.put("result","success");
                            jsonObject.put("data",info.getOriginalJson());
                            // Keeps the bought SKU for getSku.
                            sku=info.getSku();
                            Log.e("sku","sku =>"+sku);
                            // Consumption is asynchronous, so PayCallback below is sent before the
                            // consume finishes.
                            queryInventory(productID);
                            UnityPlayer.UnitySendMessage("TyGooglePlay","PayCallback",jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            // Before failure is reported, any product from the list that is still
                            // owned gets consumed.
                            queryhas();
                            jsonObject.put("result","failure");
                            UnityPlayer.UnitySendMessage("TyGooglePlay","PayCallback",jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, callbackInfo);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consuming lets the product be bought again. On success, queryhas looks for the next owned
     * product, so consumes run one after another until no listed product is owned.
     */
    public static  void use(Purchase purchase){
        try {
            mHelper.consumeAsync(purchase,new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if(result.isSuccess()){
                       // 消费成功
                        Log.e("Obrotia", "usesuccess");
                        queryhas();
                    }else{
                      // 消费失败
                        Log.e("Obrotia", "usefail");
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries owned items only, without product details, and consumes the first owned product in
     * list order. The break limits each query to one consume, and use starts the next query after
     * a success.
     */
    public static void   queryhas(){
        try {
            mHelper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                    // 判断商品是否购买
                    for(int i=0;i<productNameList.size();i++){
                            if(inv.hasPurchase(productNameList.get(i))){
                                use(inv.getPurchase(productNameList.get(i)));
                                break;
                            }
                    }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

    }
    /**
     * mHelper is cleared even when dispose throws, so every other method needs a fresh init
     * afterwards.
     */
    public static void destory() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }
    /**
     * Queries the inventory with details for the whole product list, then consumes only the
     * purchase for ID; a failed query is just logged.
     */
    public static void queryInventory(final String ID){
        try {
            mHelper.queryInventoryAsync(true, productNameList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        use(inventory.getPurchase(ID));
                    } else {
                        Log.e("queryInventoryID", "unsuccess: ");
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }



}
