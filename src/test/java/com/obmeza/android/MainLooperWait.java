package com.obmeza.android;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for work of the app against the running servers: Parse runs its requests on its own
 * threads and hands the results to the main looper, which a Robolectric test must idle itself.
 */
public final class MainLooperWait {

    private static final long TIMEOUT_MILLIS = 60000;

    private MainLooperWait() {
    }

    /**
     * Idles the main looper in steps of 100 ms until the condition holds; false after 60 s.
     */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
