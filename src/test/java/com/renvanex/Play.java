/*
 * Runs a script of game calls against one Game and prints what each line caused. play reads the
 * file, skips blank and # lines, and splits each line on tabs. Known commands drive the activity
 * controller, a broadcast or a sleep, and any other word goes to call, which finds an Sdk method
 * by reflection. After every line it settles, and show prints only what is new since its last run,
 * tracked by the shown counters and the last screen printed.
 */
package com.renvanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Plays a file of the game's calls against the app (mvn -q test -Dtest=Play -Dplay=FILE; the
 * default file is play.txt beside this class). Each line, tab-separated, is a public static Sdk
 * method with its arguments, or what Android or the player does: answer [ACCOUNT] (the screen
 * waiting for a result returns, with that account or cancelled), broadcast ACTION [KEY=VALUE...],
 * pause, stop, resume, destroy, back, wait MS. After each line it prints what JS got, what the
 * stand-ins logged, each screen that waits for an answer and each notification; the analytics server stand-in prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    /**
     * Log tags that are printed; evalString lines are labelled JS.
     */
    private static final Set<String> SHOWN = Set.of("evalString", "MoPub", "Billing", "AppsFlyer", "AppEvents");
    /**
     * How many logs and notifications were already printed, so show prints only those after them.
     */
    private int shownLogs = 0;
    private int shownNotifications = 0;
    /**
     * The last waiting screen printed, so a screen still waiting is not printed again after each
     * line.
     */
    private ShadowActivity.IntentForResult shownScreen;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("play", "src/test/java/com/renvanex/play.txt");
        Game.analysisServer();
        System.out.println("> start AppActivity");
        Game game = new Game();
        // From stopped, Android runs onRestart before onResume, so resume calls restart first only
        // after a stop.
        boolean stopped = false;
        show(game);
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.replace('\t', ' '));
            // Limit -1 keeps trailing empty fields, so an empty last argument still counts and is
            // passed as "".
            String[] words = line.split("\t", -1);
            List<String> args = Arrays.asList(words).subList(1, words.length);
            switch (words[0]) {
                case "answer":
                    game.answer(args.isEmpty() ? null : args.get(0));
                    break;
                case "broadcast":
                    Intent intent = new Intent(args.get(0));
                    for (String extra : args.subList(1, args.size())) {
                        String[] pair = extra.split("=", 2);
                        // A value that looks like an integer, such as id=7, goes in as an int
                        // extra so the receiver reads it as a number; anything else goes in as a
                        // String.
                        if (pair[1].matches("-?\\d+")) {
                            intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                        } else {
                            intent.putExtra(pair[0], pair[1]);
                        }
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                    break;
                case "pause":
                    game.controller.pause();
                    break;
                case "stop":
                    game.controller.stop();
                    stopped = true;
                    break;
                case "resume":
                    if (stopped) {
                        game.controller.restart();
                        stopped = false;
                    }
                    game.controller.resume();
                    break;
                case "destroy":
                    game.controller.destroy();
                    break;
                case "back":
                    game.activity.onBackPressed();
                    break;
                case "wait":
                    // Only sleeps; background threads keep running, and the settle after the line
                    // delivers what they posted.
                    Thread.sleep(Long.parseLong(args.get(0)));
                    break;
                default:
                    call(words[0], args);
            }
            // Settling after each line runs what the line posted to the main looper and engine
            // thread, so its results are printed with it.
            game.settle();
            show(game);
        }
    }

    /** Calls Sdk's public static method of that name and number of arguments, as the game's JS does. */
    private static void call(String name, List<String> args) throws Exception {
        // The first public method matching both name and argument count is called.
        for (Method method : Sdk.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // int and boolean parameters are parsed from text, and others get the text as
                    // it is: "purchase gem_pack payload 0", tab-separated, calls
                    // purchase("gem_pack", "payload", 0).
                    values[i] = type == int.class ? Integer.valueOf(args.get(i))
                            : type == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
                }
                Object result = method.invoke(null, values);
                // Prints return values, so calls such as isRewardVideoReady show their answer.
                if (method.getReturnType() != void.class) {
                    System.out.println("  returns " + result);
                }
                return;
            }
        }
        // Reached when no method matched by name and argument count.
        throw new IllegalArgumentException("Sdk has no public static " + name + " with " + args.size() + " arguments");
    }

    private void show(Game game) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only the logs after the last printed index are new.
        for (ShadowLog.LogItem item : logs.subList(shownLogs, logs.size())) {
            if (SHOWN.contains(item.tag)) {
                System.out.println("  " + (item.tag.equals("evalString") ? "JS" : item.tag) + ": " + item.msg);
            }
        }
        shownLogs = logs.size();
        List<Notification> notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications.subList(shownNotifications, notifications.size())) {
            System.out.println("  notification: " + shadowOf(notification).getContentText());
        }
        shownNotifications = notifications.size();
        // Peek leaves the screen waiting, so a later answer line can still return it.
        ShadowActivity.IntentForResult screen = shadowOf(game.activity).peekNextStartedActivityForResult();
        if (screen != null && screen != shownScreen) {
            // Named by its component's short class name or, for an intent with no component, by
            // its action.
            System.out.println("  screen waiting for an answer: " + (screen.intent.getComponent() != null
                    ? screen.intent.getComponent().getShortClassName() : screen.intent.getAction()));
            shownScreen = screen;
        }
    }
}
