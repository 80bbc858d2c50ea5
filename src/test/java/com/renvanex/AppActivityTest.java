/*
 * Checks what AppActivity's lifecycle does to the SDKs. Start sends MopubInitSuccess to JS,
 * readies an interstitial, logs startTracking, registers one receiver for the billing
 * PURCHASES_UPDATED broadcast and brings up Top1Analysis. Back and lifecycle calls reach the MoPub
 * log in order, and destroy leaves no billing receiver. A local push broadcast posts a
 * notification that opens AppActivity.
 */
package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.javascript.AppActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startInitialisesAdsTrackingBillingAndAnalysis() throws Exception {
        Game game = new Game();
        assertTrue(game.js().contains("window.Ad.MopubInitSuccess()"));
        assertTrue(Sdk.isInterstitialReady("any"));
        assertTrue(Game.logs("AppsFlyer").contains("startTracking"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent("com.android.vending.billing.PURCHASES_UPDATED")).size());
        // Analysis starts on its own thread, so it is waited for rather than asserted at once.
        game.until(() -> Top1Analysis.getInstance() != null);
    }

    @Test
    public void lifecycleReachesMoPubAndBilling() throws Exception {
        Game game = new Game();
        game.activity.onBackPressed();
        // Stop then restart and resume gives the second onResume. Back appears after the first
        // onResume because the activity passes it on. Destroy adds no "on" line to this log, but
        // it unregisters the billing receiver, so the count drops to zero.
        game.controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(List.of("onResume", "onBackPressed", "onPause", "onStop", "onResume", "onPause", "onStop"),
                Game.logs("MoPub").stream().filter(line -> line.startsWith("on")).collect(Collectors.toList()));
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.android.vending.billing.PURCHASES_UPDATED")).size());
    }

    @Test
    public void localPushBroadcastPostsANotificationThatOpensTheGame() throws Exception {
        Game game = new Game();
        Application app = RuntimeEnvironment.getApplication();
        // The notification is posted under the "id" extra, which is why it is looked up under 7,
        // and its text comes from "body".
        app.sendBroadcast(new Intent("com.top1.studio.miner").putExtra("body", "Your miners are back").putExtra("id", 7));
        game.settle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Your miners are back", shadowOf(notification).getContentText());
        // The notification's content intent targets AppActivity, so tapping it opens the game.
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
