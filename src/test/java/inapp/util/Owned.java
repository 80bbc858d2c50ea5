/*
 * Gives tests billing states by reaching InappUtil's private mHelper through reflection. add puts
 * an owned purchase into the helper that is current, with its token and payload built from the
 * SKU. buyAll replaces that helper with one whose purchase flow records the item as owned and
 * reports it bought at once.
 */
package inapp.util;

import android.app.Activity;

import com.renvanex.InappUtil;

import java.lang.reflect.Field;

/** Test-only: gives the billing stand-in, which answers unpaid, owned and bought items. */
public class Owned {

    /**
     * Looks up the private field and makes it accessible; it holds the helper InappUtil is
     * currently using.
     */
    private static Field helper() throws NoSuchFieldException {
        Field helper = InappUtil.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        return helper;
    }

    /**
     * Acts on whichever helper is set now; add("subs", "vip_month", "order-2") gives token
     * "token-vip_month" and payload "payload-vip_month".
     */
    public static void add(String itemType, String sku, String orderId) throws ReflectiveOperationException {
        ((IabHelper) helper().get(InappUtil.getInstance())).owned.put(sku,
                new Purchase(itemType, sku, orderId, "token-" + sku, "com.gdd.m2r", "payload-" + sku));
    }

    /** Puts in a set-up helper whose in-app purchases end bought at once, as order "order-SKU". */
    public static void buyAll(Activity activity) throws ReflectiveOperationException {
        IabHelper buying = new IabHelper(activity, "") {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                           OnIabPurchaseFinishedListener listener, String payload) {
                Purchase purchase = new Purchase("inapp", sku, "order-" + sku, "token-" + sku, "com.gdd.m2r", payload);
                owned.put(sku, purchase);
                // Finishes at once with an OK result, so the purchase answer arrives without any
                // screen.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Bought."), purchase);
            }
        };
        // Setup is started, with its result ignored, before the helper is swapped into InappUtil.
        buying.startSetup(result -> { });
        helper().set(InappUtil.getInstance(), buying);
    }
}
