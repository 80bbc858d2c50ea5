/*
 * Checks how Sdk's ad calls answer the game, through the scripts Game records on the JS bridge. A
 * rewarded video loads by unit id and is ready only for that id, and an empty id fails after a
 * delay. A show grants the reward before it reports success and then sends an impression script,
 * and a second show of the same load fails with an error code. An interstitial is ready from
 * start, and showing it sends its impression and loads the next one.
 */
package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Prefix of the impression data script: tests find impressions by it and count them to prove a
     * failed show sends none.
     */
    private static final String ILRD = "window.Analysis.sendILRDData(";
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
    }

    @Test
    public void rewardedVideoLoadsAndIsReady() {
        // No settle is needed here: game.last() settles through js(), so the load's answer is
        // logged before it is read.
        Sdk.loadRewardVideo("load-unit");
        assertEquals("window.Ad.RewardVideoLoadSuccess({adUnitId: \"load-unit\"})", game.last());
        assertTrue(Sdk.isRewardVideoReady("load-unit"));
        // Readiness is kept per unit id, so an id that was never loaded is not ready.
        assertFalse(Sdk.isRewardVideoReady("other-unit"));
    }

    @Test
    public void failedLoadIsReportedThreeSecondsLater() throws Exception {
        long start = System.currentTimeMillis();
        // An empty unit id is the failing case; until() polls for at most ten seconds, and the
        // elapsed-time check proves the failure is not reported before 3000 ms.
        Sdk.loadRewardVideo("");
        game.until(() -> game.js().contains("window.Ad.RewardVideoLoadFailed({adUnitId: \"\"})"));
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void rewardedShowRewardsThenReportsAndSendsTheImpression() {
        Sdk.loadRewardVideo("show-unit");
        // Settling first lets the load's answer arrive, so the show acts on a loaded video.
        game.settle();
        Sdk.showRewardVideo("show-unit");
        List<String> js = game.js();
        int reward = js.indexOf("window.Ad.RewardVideoGetReward({adUnitId: \"show-unit\"})");
        int success = js.indexOf("window.Ad.RewardVideoShowSuccess({adUnitId: \"show-unit\",click:\"false\"})");
        // Order check on the logged scripts: reward at index 3 and success at 4 passes, while
        // success before reward fails.
        assertTrue(reward >= 0 && success > reward);
        // The impression is the very last script, so it is sent after the success report.
        String impression = js.get(js.size() - 1);
        assertTrue(impression.startsWith(ILRD) && impression.contains("\"adunit_id\": \"show-unit\""));
    }

    @Test
    public void failedShowAfterASuccessReportsTheErrorCodeAndNoImpression() {
        Sdk.loadRewardVideo("again-unit");
        game.settle();
        Sdk.showRewardVideo("again-unit");
        // The second show finds the one load already used by the first, so it fails with errorCode
        // "2" and adds no impression and no reward, leaving one of each.
        Sdk.showRewardVideo("again-unit");
        assertEquals("window.Ad.RewardVideoShowFailed({adUnitId: \"again-unit\",click:\"false\", errorCode : \"2\"})", game.last());
        assertEquals(1, game.js().stream().filter(script -> script.startsWith(ILRD)).count());
        assertEquals(1, game.js().stream().filter(script -> script.startsWith("window.Ad.RewardVideoGetReward")).count());
    }

    @Test
    public void interstitialShowSendsItsImpressionAndLoadsTheNext() {
        // No load call is made: the interstitial is already ready once Game has started the
        // activity.
        assertTrue(Sdk.isInterstitialReady("ignored"));
        Sdk.showInterstitial();
        assertFalse(Sdk.isInterstitialReady("ignored"));
        String impression = game.last();
        assertTrue(impression.startsWith(ILRD) && impression.contains("YOUR_MOPUB_INTERSTITIAL_UNIT_ID"));
        // Right after the show it is not ready, but last() settles, and by then the next
        // interstitial is loaded and ready.
        assertTrue(Sdk.isInterstitialReady("ignored"));
    }
}
