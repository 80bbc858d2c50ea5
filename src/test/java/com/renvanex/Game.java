package com.renvanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import analysis.server.AnalysisServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part, for the tests and Play: starts the analytics server stand-in once, launches
 * AppActivity under Robolectric, lets the main looper and the engine thread run, and reads what
 * reached the JS bridge.
 */
public class Game {

    private static AnalysisServer analysisServer;

    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;

    public Game() throws IOException {
        analysisServer();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** The analytics server stand-in that the app's requests reach through the proxy setting. */
    public static synchronized AnalysisServer analysisServer() throws IOException {
        if (analysisServer == null) {
            analysisServer = AnalysisServer.start(AppActivity.TOP1_PRIVATE_KEY);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(analysisServer.port()));
            HttpsURLConnection.setDefaultSSLSocketFactory(AnalysisServer.socketFactory());
        }
        return analysisServer;
    }

    /** Runs what is due on the main looper and then on the engine thread, twice over. */
    public void settle() {
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            CountDownLatch engine = new CountDownLatch(1);
            activity.runOnGLThread(engine::countDown);
            try {
                engine.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Settles until the condition holds, for at most ten seconds. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            settle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Answers the screen last started for a result (sign-in, purchase): with the account that
     * signed in, or cancelled when account is null. False when no screen was waiting.
     */
    public boolean answer(String account) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        shadowOf(activity).receiveResult(started.intent,
                account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        settle();
        return true;
    }

    /** Every script that reached the JS bridge so far, in order. */
    public List<String> js() {
        settle();
        return logs(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /** The last script that reached the JS bridge. */
    public String last() {
        List<String> js = js();
        return js.get(js.size() - 1);
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
