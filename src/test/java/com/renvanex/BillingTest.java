/*
 * Checks Sdk's billing calls through the scripts they send to window.Pay. Product details come
 * from a config of SKUs, and purchases are checked for the cancelled, subscription, not-set-up and
 * bought cases. It also checks consumption by order id, repair of owned purchases by item type,
 * and a new details query on the PURCHASES_UPDATED broadcast. Owned reaches into the helper
 * InappUtil holds, to make items owned or bought at once.
 */
package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import inapp.util.Owned;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Maps each game-side key to its Play SKU and item type; the details answer uses the same
     * keys.
     */
    private static final String CFG = "{\"gems\":{\"googleplay_id\":\"gem_pack\",\"item_type\":\"inapp\"},"
            + "\"vip\":{\"googleplay_id\":\"vip_month\",\"item_type\":\"subs\"}}";
    private static final String DETAILS = "window.Pay.productDetailsCallBack(";
    private static final String PURCHASE = "window.Pay.purchaseCallBack(";
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
    }

    /** The billing helper outlives the activity: a test's helper must not reach the next test. */
    @After
    public void destroy() {
        InappUtil.getInstance().onDestroy();
    }

    /**
     * Counts the scripts sent with this prefix; js() settles first, so calls made just before are
     * counted.
     */
    private long count(String prefix) {
        return game.js().stream().filter(script -> script.startsWith(prefix)).count();
    }

    @Test
    public void productDetailsCarryEachSkusIdAndType() throws Exception {
        Sdk.getProductDetails(CFG);
        String script = game.last();
        assertTrue(script.startsWith(DETAILS));
        // Strips the prefix and the closing parenthesis to leave the JSON argument; each key's
        // value is itself a JSON string, so getString reads it as text.
        JSONObject details = new JSONObject(script.substring(DETAILS.length(), script.length() - 1));
        assertEquals("{\"productId\":\"gem_pack\",\"type\":\"inapp\"}", details.getString("gems"));
        assertEquals("{\"productId\":\"vip_month\",\"type\":\"subs\"}", details.getString("vip"));
    }

    @Test
    public void purchaseEndsNotBoughtWhenItsScreenReturns() {
        Sdk.purchase("gem_pack", "payload", 0);
        // The purchase screen returns RESULT_OK with no purchase data, which ends as not bought
        // with every field empty.
        assertTrue(game.answer("player@example.com"));
        assertEquals(PURCHASE + "{success: \"false\",itemType: \"\", sku : \"\", token : \"\", orderId : \"\", "
                + "packageName : \"\",payload : \"\"})", game.last());
    }

    @Test
    public void subscriptionTakesTheSubscriptionFlow() {
        Sdk.purchase("vip_month", "payload", 1);
        // Type 1 takes the subscription flow, so the started screen asks for "subs"; type 0 above
        // is in-app.
        assertEquals("subs", shadowOf(game.activity).getNextStartedActivityForResult().intent.getStringExtra("itemType"));
    }

    @Test
    public void purchaseBeforeSetupToastsAnswersFalseAndSetsUpAgain() {
        // Destroying the activity tears billing down, so the next purchase finds it not set up.
        game.controller.pause().stop().destroy();
        // A SKU containing a quote shows the quote is escaped with a backslash inside the JS
        // answer.
        Sdk.purchase("gem\"pack", "payload", 0);
        assertEquals("Inapp not ready, please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(PURCHASE + "{success: \"false\",itemType: \"\", sku : \"gem\\\"pack\", token : \"\", orderId : \"\", "
                + "packageName : \"\",payload : \"\"})", game.last());
        Sdk.purchase("gem_pack", "payload", 0);
        // The failed call set billing up again, so this purchase does start a screen waiting for
        // an answer.
        assertTrue(game.answer(null));
    }

    @Test
    public void boughtItemAnswersTrueAndIsConsumedByItsOrderId() throws Exception {
        // buyAll swaps in a helper whose in-app purchases finish bought at once, with no screen.
        Owned.buyAll(game.activity);
        game.settle();
        Sdk.purchase("gem_pack", "payload-1", 0);
        assertEquals(PURCHASE + "{success: \"true\",itemType: \"inapp\", sku : \"gem_pack\", token : \"token-gem_pack\", "
                + "orderId : \"order-gem_pack\", packageName : \"com.gdd.m2r\",payload : \"payload-1\"})", game.last());
        // Consumption is asked for by order id, and its answer repeats the whole purchase, payload
        // included.
        Sdk.consumePurchase("order-gem_pack");
        assertEquals("window.Pay.consumePurchaseCallBack({success: \"true\",itemType:\"inapp\", sku : \"gem_pack\", "
                + "token : \"token-gem_pack\", orderId : \"order-gem_pack\", packageName : \"com.gdd.m2r\",payload : \"payload-1\"})", game.last());
    }

    @Test
    public void repairAnswersTheOwnedItemsOfTheAskedTypeOnly() throws Exception {
        Owned.add("inapp", "gem_pack", "order-1");
        Owned.add("subs", "vip_month", "order-2");
        Sdk.getProductDetails(CFG);
        game.settle();
        // Both items are owned, but repair answers only those of the asked type: "subs" gives
        // vip_month and "inapp" gives gem_pack, making two purchase scripts in all.
        Sdk.repairPurchase("subs");
        assertEquals(PURCHASE + "{success: \"true\",itemType: \"subs\", sku : \"vip_month\", token : \"token-vip_month\", "
                + "orderId : \"order-2\", packageName : \"com.gdd.m2r\",payload : \"payload-vip_month\"})", game.last());
        Sdk.repairPurchase("inapp");
        assertTrue(game.last().contains("sku : \"gem_pack\""));
        assertEquals(2, count(PURCHASE));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesTheInventoryAgain() {
        Sdk.getProductDetails(CFG);
        assertEquals(1, count(DETAILS));
        // The broadcast reaches the receiver registered at start, which queries again and raises
        // the details count from 1 to 2.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals(2, count(DETAILS));
    }
}
