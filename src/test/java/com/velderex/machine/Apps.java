/*
 * Starts the app under Robolectric the way a device would, and lets tests wait on it. launch
 * builds the launcher activity and polls for the intent it starts, main builds MainActivity from
 * that intent, and content returns whatever fragment sits in the machine content container.
 * nextStarted and await both run the shared main looper between real 20 ms sleeps, so work that
 * background threads post to it gets run, and both fail with an AssertionError once a real-time
 * limit passes. publish hands messages to the broker through a child mosquitto_pub process.
 */
package com.velderex.machine;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.velderex.machine.view.LaunchActivity;
import com.velderex.machine.view.MainActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: builds the launcher, waits for the activity it starts, builds
 * that one. MainActivity is never destroyed: its onDestroy ends the process.
 */
public class Apps {

    /** Runs the launcher until it starts the next activity; returns that intent. */
    public static Intent launch() throws InterruptedException {
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return nextStarted(launcher, 30000);
    }

    /**
     * Each round runs what is due on the main looper, then takes the next recorded start from the
     * activity's shadow; that call removes the intent it returns, so a later call sees only later
     * starts.
     */
    public static Intent nextStarted(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor moves the looper clock 20 ms and runs what falls due, while the sleep lets
            // real time pass alike; a task posted 3000 ms ahead runs after about 150 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends an MQTT message as the school server does, with Debian's mosquitto_pub. */
    public static void publish(String topic, String payload, boolean retained) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("mosquitto_pub", "-h", "127.0.0.1", "-q", "1", "-t", topic));
        // A null payload sends an empty message; sent retained, that clears the topic's retained
        // message.
        command.addAll(payload == null ? Arrays.asList("-n") : Arrays.asList("-m", payload));
        if (retained) {
            command.add("-r");
        }
        // A non-zero exit, as when no broker listens, fails the test; the tool's own output goes
        // to the test's output.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("mosquitto_pub failed");
        }
    }

    public static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the app with the tab that the school's flag shows, and opens that tab. */
    public static Fragment startOnTab(School school, String showFlag, int tabId) throws Exception {
        school.machine.put(showFlag, true);
        school.bind();
        MainActivity main = main(launch());
        main.findViewById(tabId).performClick();
        return content(main);
    }

    public static Fragment content(MainActivity main) {
        // Idling first commits fragment transactions still waiting on the looper, such as the one
        // a tab click posts, before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.machine_content);
    }
}
