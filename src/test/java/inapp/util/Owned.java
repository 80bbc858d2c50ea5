package inapp.util;

import com.renvanex.InappUtil;

import java.lang.reflect.Field;

/** Test-only: gives the billing stand-in, which answers unpaid, an owned purchase. */
public class Owned {

    public static void add(String itemType, String sku, String orderId) throws ReflectiveOperationException {
        Field helper = InappUtil.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        ((IabHelper) helper.get(InappUtil.getInstance())).owned.put(sku,
                new Purchase(itemType, sku, orderId, "token-" + sku, "com.gdd.m2r", "payload-" + sku));
    }
}
