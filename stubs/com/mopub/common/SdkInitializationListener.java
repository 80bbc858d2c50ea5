/* Stand-in for MoPub's init listener (see com.mopub.common.MoPub). */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
