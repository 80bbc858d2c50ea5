/* Stand-in for MoPub's impression listener (see com.mopub.common.MoPub). */
package com.mopub.network;

public interface ImpressionListener {
    void onImpression(String adUnitId, ImpressionData impressionData);
}
