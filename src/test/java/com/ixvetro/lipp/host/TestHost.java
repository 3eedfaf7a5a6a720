package com.ixvetro.lipp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import lippserver.LippServer;

import org.robolectric.Robolectric;

/**
 * The host's part of a test: the server stand-in on the port that service_endpoint names (once per
 * JVM), waiting for replies on the main looper, and opening the screen an activity started.
 */
public final class TestHost {

    private static LippServer server;

    private TestHost() {
    }

    public static synchronized void startServer() {
        if (server == null) {
            try {
                server = LippServer.start(8765);
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            } catch (UncheckedIOException portTaken) {
                // started from another Robolectric sandbox (another test configuration) of this JVM
            }
        }
    }

    /** Runs the main looper until the condition holds (background replies arrive meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen that the given activity started last, through its whole start. */
    public static Activity openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
