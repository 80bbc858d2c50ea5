package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.renvanex.InappUtil;
import com.renvanex.Sdk;
import com.renvanex.Top1Analysis;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts the SDKs and hands the Android lifecycle on to them.
 */
public class AppActivity extends Cocos2dxActivity {

    public static final String TOP1_APP_ID = "YOUR_TOP1_APP_ID";
    public static final String TOP1_PRIVATE_KEY = "YOUR_TOP1_PRIVATE_KEY";

    private static boolean analysisStarted = false;
    private static AppEventsLogger facebookLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookLogger = AppEventsLogger.newLogger(this);
        Sdk.getInstance().init(this);
        startAnalysis(getApplicationContext());
    }

    /**
     * Top1Analysis asks for the advertising id, which must not happen on the main thread, and its
     * sending thread never ends: it is started once per process.
     */
    private static synchronized void startAnalysis(final Context context) {
        if (analysisStarted) {
            return;
        }
        analysisStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Top1Analysis.init(TOP1_APP_ID, TOP1_PRIVATE_KEY, context);
            }
        }).start();
    }

    /**
     * Logs an event to Facebook App Events. value and json are passed on as they are.
     */
    public static void facebooklogEvent(String key, String value, String json) {
        Bundle parameters = new Bundle();
        parameters.putString("value", value);
        parameters.putString("json", json);
        facebookLogger.logEvent(key, parameters);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Sdk.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Sdk.getInstance().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        InappUtil.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The game itself decides what Back does.
        Sdk.getInstance().onBackPressed();
    }
}
