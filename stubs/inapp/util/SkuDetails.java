/* Stand-in for a SKU's details (see IabHelper): its id and type only. */
package inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;
    private final String json;

    /**
     * The real constructor parses given JSON; this one builds it from sku.
     */
    SkuDetails(String itemType, String sku) {
        this.sku = sku;
        try {
            json = new JSONObject().put("productId", sku).put("type", itemType).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
