/* Stand-in for MoPub's impression-level revenue data (see com.mopub.common.MoPub). */
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {

    private final JSONObject json = new JSONObject();

    /**
     * The JSON here holds only adunit_id and adunit_format; MoPub's also carries revenue and
     * network fields.
     */
    public ImpressionData(String adUnitId, String adUnitFormat) {
        try {
            json.put("adunit_id", adUnitId);
            json.put("adunit_format", adUnitFormat);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getJsonRepresentation() {
        return json;
    }
}
