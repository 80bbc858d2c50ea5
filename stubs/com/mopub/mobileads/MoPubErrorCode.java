/* Stand-in for MoPub's error codes (see com.mopub.common.MoPub). */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID(1),
    VIDEO_NOT_AVAILABLE(2);

    private final int intCode;

    MoPubErrorCode(int intCode) {
        this.intCode = intCode;
    }

    public int getIntCode() {
        return intCode;
    }
}
