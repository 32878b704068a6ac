package com.obmeza.android;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;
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

    /**
     * Waits, without running the main looper, until a reply of android-async-http has been queued
     * to it whole (its finish message, 3, is there), then forces garbage collections, as the JVM may
     * run one at any time while a reply waits; false if none came within 60 s.
     */
    public static boolean collectWhileAReplyWaits() throws Exception {
        final MessageQueue queue = Looper.getMainLooper().getQueue();
        final Field head = MessageQueue.class.getDeclaredField("mMessages");
        final Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    if (m.what == 3 && m.getTarget() != null && m.getTarget().getClass().getName().startsWith("com.loopj.")) {
                        for (int i = 0; i < 3; i++) {
                            System.gc();
                        }
                        return true;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
