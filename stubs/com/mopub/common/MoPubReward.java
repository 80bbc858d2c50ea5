/* Stand-in for MoPub's reward (see com.mopub.common.MoPub): whether the reward was earned. */
package com.mopub.common;

public class MoPubReward {

    private final boolean successful;

    public MoPubReward(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
