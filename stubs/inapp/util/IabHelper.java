/*
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here). It
 * answers unpaid: setup succeeds, a purchase flow ends not bought when its screen returns, the
 * inventory owns nothing, and the details of each queried SKU carry its id and type only. Results
 * are posted to the main thread; what it does is logged under the tag "Billing".
 */
package inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String TAG = "Billing";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Owned purchases by SKU. Nothing here buys: it stays empty. */
    final Map<String, Purchase> owned = new HashMap<>();
    private boolean setupDone;
    private boolean disposed;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The context and key are ignored here, so no purchase signature is ever checked, unlike the
     * real helper.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * This always answers OK, even after disposeWhenFinished, whereas the real helper binds to the
     * billing service and can report it unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> {
            setupDone = !disposed;
            Log.i(TAG, "setup " + (setupDone ? "done" : "disposed"));
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * This never throws, and it checks neither setup nor a flow already in progress, unlike the
     * real helper.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(activity, sku, "inapp", requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(activity, sku, "subs", requestCode, listener);
    }

    private void launch(Activity activity, String sku, String itemType, int requestCode,
                        OnIabPurchaseFinishedListener listener) {
        Log.i(TAG, "purchase screen for " + itemType + " " + sku);
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("itemType", itemType), requestCode);
    }

    /** The purchase screen has returned: nothing is bought here, whatever it answered. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any matching result is reported as cancelled with no purchase, whatever resultCode and
        // data hold; the real helper reads both from data.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Log.i(TAG, "purchase not bought");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not bought."), null);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * The query runs on the main thread and finds nothing owned, whereas the real helper queries
     * on a background thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        Log.i(TAG, "query inventory " + moreItemSkus + " " + moreSubsSkus);
        mainHandler.post(() -> {
            Inventory inventory = new Inventory();
            for (Purchase purchase : owned.values()) {
                inventory.addPurchase(purchase);
                inventory.addSkuDetails(new SkuDetails(purchase.getItemType(), purchase.getSku()));
            }
            if (querySkuDetails) {
                addDetails(inventory, "inapp", moreItemSkus);
                addDetails(inventory, "subs", moreSubsSkus);
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
        });
    }

    private static void addDetails(Inventory inventory, String itemType, List<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                inventory.addSkuDetails(new SkuDetails(itemType, sku));
            }
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        mainHandler.post(() -> {
            boolean consumed = owned.remove(purchase.getSku()) != null;
            Log.i(TAG, "consume " + purchase.getSku() + (consumed ? ": done" : ": not owned"));
            listener.onConsumeFinished(purchase, consumed
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
        });
    }

    public void disposeWhenFinished() {
        disposed = true;
        setupDone = false;
        purchaseListener = null;
    }
}
