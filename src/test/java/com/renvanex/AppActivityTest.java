package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        game.until(() -> Top1Analysis.getInstance() != null);
    }
}
