/*
 * Starts the AppsFlyer SDK when an instance is built: it registers a conversion listener whose
 * callbacks ignore every result, then starts tracking for the whole application. sendEvent
 * forwards named events with their values through the SDK singleton, using the context kept at
 * construction.
 */
package com.renvanex;

import android.app.Application;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyer {

    private static final String TAG = "debug";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private Context context;

    AppsFlyer(Context context) {
        this.context = context;

        // All four callbacks are empty, so install conversion and link attribution data arrive but
        // are dropped.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            @WorkerThread
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                // Override to retrieve conversation data
            }

            @Override
            @WorkerThread
            public void onInstallConversionFailure(String s) {
                // Override to retrieve install conversion failure message
            }

            @Override
            @WorkerThread
            public void onAppOpenAttribution(Map<String, String> map) {
                // Override to retrieve info about link that opened the app
            }

            @Override
            @WorkerThread
            public void onAttributionFailure(String s) {
                // Get failure info. No other method used here.
            }
        };
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, context);
        // The cast works because an app's application context is its Application object, so
        // tracking is tied to the application rather than to the passed context.
        AppsFlyerLib.getInstance().startTracking((Application) context.getApplicationContext());
        Log.d(TAG, "AppsFlyer init: ");
    }

    void sendEvent(String key, Map<String, Object> value) {
        Log.d(TAG, "AppsFlyer sendEvent: ");
        // key is the event name and value is its parameter map, passed to the SDK unchanged.
        AppsFlyerLib.getInstance().trackEvent(context, key, value);
    }

}
