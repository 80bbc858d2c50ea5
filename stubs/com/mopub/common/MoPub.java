/*
 * Stand-in for the MoPub ads SDK (an ad service, not rebuilt here): placeholder ads, no network.
 * Init finishes asynchronously, posted to the main thread as the real one is; lifecycle calls are
 * logged under the tag "MoPub".
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub {

    public static final String TAG = "MoPub";

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        Log.i(TAG, "initializeSdk " + configuration.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onBackPressed(Activity activity) {
        Log.i(TAG, "onBackPressed");
    }
}
