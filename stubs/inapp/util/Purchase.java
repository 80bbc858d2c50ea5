/* Stand-in for an owned purchase (see IabHelper, which owns none). */
package inapp.util;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;
    private final String packageName;
    private final String developerPayload;

    /**
     * Takes each field directly, while the library class parses them from purchase JSON and keeps
     * the signature.
     */
    Purchase(String itemType, String sku, String orderId, String token, String packageName,
             String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.packageName = packageName;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
