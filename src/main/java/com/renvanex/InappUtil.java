package com.renvanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import inapp.util.IabBroadcastReceiver;
import inapp.util.IabHelper;
import inapp.util.IabResult;
import inapp.util.Inventory;
import inapp.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InappUtil implements IabBroadcastReceiver.IabBroadcastListener {
    // Debug tag, for logging
    public static String TAG = "InappUtil";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 11001;

    // The helper object
    private IabHelper mHelper = null;

    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver;

    private String base64Key;
    private Activity context;

    private Inventory _inventory;

    private static InappUtil instance = null;

    private ResultCallBack callBack = null;

    private ResultCallBack repairCallBack = null;

    private ProductDetailsCallBack productDetailsCallBack = null;

    //想要消耗掉的
    Map<String, Purchase> _PurchaseMap = new HashMap<String, Purchase>();

    public static InappUtil getInstance() {
        if (instance == null) {
            instance = new InappUtil();
        }
        return instance;
    }

    public void init(Activity activity, String key) {
        context = activity;

        if (mHelper == null) {
            base64Key = key;
            // Create the helper, passing it our context and the public key to
            // verify signatures with
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(context, base64Key);
            mHelper.enableDebugLogging(false);
        }

        setupHelper();

    }

    /**
     * 初始化
     */
    private void setupHelper() {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null || !mHelper.isSetupDone())
                    return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(instance);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);

                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    /**
     * 购买商品
     *
     * @param sku              商品id
     * @param developerPayload 自定义数据
     * @param flag             0 内购，1 订阅
     */
    public void purchase(String sku, String developerPayload, int flag, ResultCallBack back) {
        callBack = back;
        if (mHelper == null || !mHelper.isSetupDone()) {
            Toast.makeText(context, "Inapp not ready, please try again later", Toast.LENGTH_LONG).show();
            callBack.purchaseResult(false, "", sku, "", "", "", "");
            init(context, base64Key);
            return;
        }
        Log.d(TAG, "Launching purchase flow for " + sku);

        try {
            if (flag == 0) {
                mHelper.launchPurchaseFlow(context, sku, RC_REQUEST,
                        mPurchaseFinishedListener, developerPayload);
            } else if (flag == 1) {
                mHelper.launchSubscriptionPurchaseFlow(context, sku, RC_REQUEST,
                        mPurchaseFinishedListener, developerPayload);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
        }
    }

    public void consumePurchase(String orderId) {
        if (mHelper == null || !mHelper.isSetupDone()) {
            return;
        }
        try {
            Iterator<Purchase> it = _PurchaseMap.values().iterator();
            while (it.hasNext()) {
                Purchase p = it.next();
                if (p.getOrderId().equals(orderId)) {
                    mHelper.consumeAsync(p, mConsumeFinishedListener);
                    return;
                }
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error consuming. Another async operation in progress.");
        }
    }

    public void repairPurchase(String type, ResultCallBack back) {
        if (mHelper == null || !mHelper.isSetupDone()) {
            return;
        }

        if (_inventory != null && purchaseCfg != null) {
            instance.callBack = back;
            try {
                Iterator<String> it = purchaseCfg.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject data_json = purchaseCfg.getJSONObject(k);
                    String googleplay_id = data_json.getString("googleplay_id");
                    Purchase p = _inventory.getPurchase(googleplay_id);
                    if (p != null && p.getDeveloperPayload() != "") {
                        if (type.equals("inapp") && p.getItemType().equals(type)) {
                            //内购
                            _PurchaseMap.put(p.getSku(), p);
                            instance.callBack.purchaseResult(true, p.getItemType(), p.getSku(), p.getToken(), p.getOrderId(), p.getPackageName(), p.getDeveloperPayload());

                        } else if (type.equals("subs") && p.getItemType().equals(type)) {
                            //订阅
                            instance.callBack.purchaseResult(true, p.getItemType(), p.getSku(), p.getToken(), p.getOrderId(), p.getPackageName(), p.getDeveloperPayload());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    public void getProductDetails(String cfg, ProductDetailsCallBack back) {
        if (mHelper == null || !mHelper.isSetupDone()) {
            return;
        }

        if (instance.productDetailsCallBack == null)
            instance.productDetailsCallBack = back;

        List<String> skuList = new ArrayList<String>();
        List<String> skuSubsList = new ArrayList<String>();

        try {
            purchaseCfg = new JSONObject(cfg);
            Iterator<String> it = purchaseCfg.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject data_json = purchaseCfg.getJSONObject(k);
                String googleplay_id = data_json.getString("googleplay_id");
                String item_type = data_json.getString("item_type");

                if (item_type.equals("subs")) {
                    //订阅
                    skuSubsList.add(googleplay_id);
                } else {
                    //内购
                    skuList.add(googleplay_id);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mHelper.queryInventoryAsync(true, skuList, skuSubsList, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    public void analysisProductDetails() {
        if (mHelper == null || !mHelper.isSetupDone()) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            Iterator<String> it = purchaseCfg.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject data_json = purchaseCfg.getJSONObject(k);
                String googleplay_id = data_json.getString("googleplay_id");
                if (_inventory.hasDetails(googleplay_id)) {
                    data.put(k, _inventory.getSkuDetails(googleplay_id).toString().substring(11));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        instance.productDetailsCallBack.productDetailsResult(data.toString());
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a
         * purchase and verifying it here might seem like a good approach, but
         * this will fail in the case where the user purchases an item on one
         * device and then uses your app on a different device, because on the
         * other device you will not have access to the random string you
         * originally generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different
         * between them, so that one user's purchase can't be replayed to
         * another user.
         *
         * 2. The payload must be such that you can verify it even when the app
         * wasn't the one who initiated the purchase flow (so that items
         * purchased by the user on one device work on other devices owned by
         * the user).
         *
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */

        return true;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null || !mHelper.isSetupDone())
                return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            _inventory = inventory;
            Log.d(TAG, "Query inventory was successful.");
            instance.analysisProductDetails();
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null || !mHelper.isSetupDone())
                return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                String type = purchase.getItemType(); //类型
                String sku = purchase.getSku();    //商品名
                String token = purchase.getToken();   //用户
                String orderId = purchase.getOrderId();  //订单id
                String packageName = purchase.getPackageName();  //包名
                String developerPayload = purchase.getDeveloperPayload(); //透传

                if (instance.callBack != null) {
                    if (purchase.getItemType().equals("inapp")) {
                        instance._PurchaseMap.put(purchase.getSku(), purchase);
                    }
                    instance.callBack.purchaseResult(true, type, sku, token, orderId, packageName, developerPayload);
                }

            } else {
                complain("Error purchasing: " + result);
                if (instance.callBack != null) {
                    instance.callBack.purchaseResult(false, "", "", "", "", "", "");
                }
            }

            Log.d(TAG, "Purchase is consumable. Starting consumption.");
        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null || !mHelper.isSetupDone())
                return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                if (instance.callBack != null) {
                    instance.callBack.consumeResult(true, purchase.getItemType(), purchase.getSku(), purchase.getToken(), purchase.getOrderId(), purchase.getPackageName(), purchase.getDeveloperPayload());
                }
                String sku = purchase.getSku();
                if (instance._PurchaseMap.containsKey(sku)) {
                    instance._PurchaseMap.remove(sku);
                }

            } else {
                complain("Error purchasing: " + result);
                if (instance.callBack != null) {
                    instance.callBack.consumeResult(false, "", purchase != null ? purchase.getSku() : "", "", "", "", "");
                }
            }
            Log.d(TAG, "End consumption flow.");
        }
    };


    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);
        }

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }


    void complain(String message) {
        Log.e(TAG, "**** Inapp Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null || !mHelper.isSetupDone()) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    public interface ResultCallBack {
        void consumeResult(boolean isSuccess, String item, String productid, String token, String orderid, String packageName, String developerPayload);

        void purchaseResult(boolean isSuccess, String item, String productid, String token, String orderid, String packageName, String developerPayload);
    }

    public interface ProductDetailsCallBack {
        void productDetailsResult(String result);
    }

    JSONObject purchaseCfg = null;
}
