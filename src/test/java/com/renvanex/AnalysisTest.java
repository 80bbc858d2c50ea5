/*
 * Checks the analytics path against the AnalysisServer that Game starts once and that the app
 * reaches through the https proxy properties. An Sdk event reaches that server and is also written
 * to the AppEvents and AppsFlyer logs. Refused batches stay cached in SharedPreferences while the
 * game is stopped, then go out in batches of at most twenty after resume. A request already open
 * when the game stops reaches the server exactly once. Tests divert requests by changing
 * https.proxyPort and set it back in finally, because the property is process-wide and later tests
 * depend on it.
 */
package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import analysis.server.AnalysisServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    private AnalysisServer server;
    private Game game;

    @Before
    public void start() throws Exception {
        server = Game.analysisServer();
        game = new Game();
        // AppActivity starts Top1Analysis on a background thread, so the test waits for its
        // instance before sending anything.
        game.until(() -> Top1Analysis.getInstance() != null);
    }

    /**
     * Filters the server's events by the start of their e_id, so "kept_" matches all of kept_0 to
     * kept_44.
     */
    private List<JsonObject> received(String prefix) {
        return server.events().stream().filter(event -> event.get("e_id").getAsString().startsWith(prefix))
                .collect(Collectors.toList());
    }

    @Test
    public void logEventReachesTheServerAppsFlyerAndFacebook() throws Exception {
        Sdk.logEvent("level_up", "{\"level\":3}");
        game.until(() -> received("level_up").size() == 1);
        JsonObject event = received("level_up").get(0);
        // params holds the parsed JSON object, so its toString gives back the same compact text.
        assertEquals("{\"level\":3}", event.get("params").toString());
        assertEquals(org.cocos2dx.javascript.AppActivity.TOP1_APP_ID, event.get("appid").getAsString());
        game.until(() -> Game.logs("AppEvents").stream().anyMatch(line -> line.startsWith("logEvent level_up")));
        String facebook = Game.logs("AppEvents").get(0);
        assertTrue(facebook.contains(" value=1") && facebook.contains(" json={\"level\":3}"));
        // The AppsFlyer log shows the JSON as a map with numbers as doubles: 3 becomes 3.0.
        assertTrue(Game.logs("AppsFlyer").contains("trackEvent level_up {level=3.0}"));

        // A value that is not a JSON object is still logged everywhere, with no params
        Sdk.logEvent("tutorial_done", "finished the tutorial");
        game.until(() -> received("tutorial_done").size() == 1);
        // Text that is not a JSON object gives an event with no params field at all.
        assertTrue(received("tutorial_done").get(0).get("params") == null);
        game.until(() -> Game.logs("AppEvents").contains("logEvent tutorial_done json=finished the tutorial value=1"));
        assertTrue(Game.logs("AppsFlyer").contains("trackEvent tutorial_done null"));
    }

    @Test
    public void refusedBatchesAreKeptCachedWhileStoppedAndSentInTwentiesAfterResume() throws Exception {
        // A server started with a different key refuses the batches, so every send while the proxy
        // points at it fails.
        AnalysisServer refusing = AnalysisServer.start("not-the-private-key");
        System.setProperty("https.proxyPort", String.valueOf(refusing.port()));
        try {
            for (int i = 0; i < 45; i++) {
                // 45 events, which at twenty per batch later go out as 20, 20 and 5.
                Top1Analysis.sendEvent("kept_" + i, "{\"i\":" + i + "}");
            }
            Thread.sleep(300);
            // Stopping while sends are refused is what must leave the events in the cache instead
            // of dropping them.
            game.controller.pause().stop();
            Thread.sleep(300);
        } finally {
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            refusing.stop();
        }
        assertTrue(refusing.events().isEmpty());
        // The private static preferences hold the cache split over two queues, keys _cache_seq_A
        // and _cache_seq_B; together they must hold all 45 events.
        Field field = Top1Analysis.class.getDeclaredField("_sharedPreferences");
        field.setAccessible(true);
        SharedPreferences cache = (SharedPreferences) field.get(null);
        int cached = 0;
        for (char queue : new char[]{'A', 'B'}) {
            cached += JsonParser.parseString(cache.getString("_cache_seq_" + queue, "[]")).getAsJsonArray().size();
        }
        assertEquals(45, cached);
        Thread.sleep(300);
        // After a further wait with the game still stopped, nothing has reached the accepting
        // server.
        assertEquals(0, received("kept_").size());

        game.controller.restart().resume();
        // Counted by distinct e_id, so an event sent twice cannot make up the 45 on its own.
        game.until(() -> received("kept_").stream().map(event -> event.get("e_id")).distinct().count() == 45);
        // TOP1LOG lines that start with "{" are request bodies; the largest msg array must be
        // exactly twenty, the batch limit.
        List<Integer> batches = Game.logs("TOP1LOG").stream().filter(line -> line.startsWith("{"))
                .map(line -> JsonParser.parseString(line).getAsJsonObject().getAsJsonArray("msg").size())
                .collect(Collectors.toList());
        assertEquals(20, (int) batches.stream().max(Integer::compare).get());
    }

    @Test
    public void aBatchInFlightWhenTheGameStopsIsSentOnce() throws Exception {
        // A loopback socket that accepts but never answers holds the app's request open; the
        // ten-second timeout bounds the wait in accept.
        try (ServerSocket holding = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            holding.setSoTimeout(10000);
            Socket app;
            System.setProperty("https.proxyPort", String.valueOf(holding.getLocalPort()));
            try {
                Top1Analysis.sendEvent("in_flight", "{}");
                // Once accept returns, the app's request is in flight, and the game is then
                // stopped with it still unanswered.
                app = holding.accept();
            } finally {
                System.setProperty("https.proxyPort", String.valueOf(server.port()));
            }
            game.controller.pause().stop();
            try (Socket held = app; Socket proxy = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
                // The held connection is passed on to a new connection to the real server, so the
                // in-flight request can finish only now, after the stop.
                AnalysisServer.pump(held, proxy);
                AnalysisServer.pump(proxy, held);
                game.until(() -> received("in_flight").size() == 1);
                game.controller.restart().resume();
                // A fresh event after resume, waited for, plus 300 ms more, gives the app time to
                // send in_flight again; the final count of one shows it was not resent.
                Top1Analysis.sendEvent("after_resume", "{}");
                game.until(() -> received("after_resume").size() == 1);
                Thread.sleep(300);
            }
        }
        assertEquals(1, received("in_flight").size());
    }
}
