package com.obmeza.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for work of the app against the running servers: Parse runs its requests on its own
 * threads and hands the results to the main looper, which a Robolectric test must idle itself.
 */
public final class MainLooperWait {

    private static final long TIMEOUT_MILLIS = 60000;
    // The messages of an android-async-http request to the main looper: its start, then its
    // success (0) or failure (1), then its finish.
    private static final int START = 2;
    private static final int FINISH = 3;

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
        return collectWhileQueued(new Reply() {
            @Override
            public boolean is(Message m) {
                return m.what == FINISH && isAsyncHttp(m);
            }
        });
    }

    /**
     * The same for a reply of Parse to a callback: Parse hands it to the main looper as a runnable
     * of its own (through the UI executor of bolts).
     */
    public static boolean collectWhileAParseReplyWaits() throws Exception {
        return collectWhileQueued(new Reply() {
            @Override
            public boolean is(Message m) {
                return m.getCallback() != null && m.getCallback().getClass().getName().startsWith("com.parse.ParseTaskUtils");
            }
        });
    }

    private interface Reply {
        boolean is(Message m);
    }

    private static boolean collectWhileQueued(Reply reply) throws Exception {
        final MessageQueue queue = Looper.getMainLooper().getQueue();
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            synchronized (queue) {
                for (Message m : queuedMessages(queue)) {
                    if (reply.is(m)) {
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

    /**
     * Waits, without running the main looper, until each request of android-async-http whose start
     * waits in its queue has queued its whole reply too, delivers only the starts, runs the action
     * (a rotation, say) with the rest of the replies held back, then sends them on and runs the
     * looper: the action falls while the requests are in progress, whatever the timing. False if
     * no reply came within 60 s.
     */
    public static boolean holdReplyWhile(Runnable action) throws Exception {
        final MessageQueue queue = Looper.getMainLooper().getQueue();
        final List<Message> held = new ArrayList<Message>();
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (held.isEmpty()) {
            synchronized (queue) {
                final List<Message> messages = asyncHttpMessages(queue);
                final Set<Handler> started = new HashSet<Handler>();
                final Set<Handler> whole = new HashSet<Handler>();
                for (Message m : messages) {
                    if (m.what == START) {
                        started.add(m.getTarget());
                    } else if (m.what == FINISH && started.contains(m.getTarget())) {
                        whole.add(m.getTarget());
                    }
                }
                if (!whole.isEmpty() && whole.size() == started.size()) {
                    for (Message m : messages) {
                        if (m.what != START && whole.contains(m.getTarget())) {
                            held.add(Message.obtain(m));
                        }
                    }
                    for (Message m : held) {
                        m.getTarget().removeMessages(m.what);
                    }
                }
            }
            if (held.isEmpty()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        }
        // A frame each time, as a window shown since (a loading dialog) holds the queue behind a
        // barrier until it is drawn, and frames do not come on their own here (NewDevice).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        action.run();
        for (Message m : held) {
            m.sendToTarget();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /**
     * The messages of android-async-http in the queue, in order; the caller holds the queue's lock.
     */
    private static List<Message> asyncHttpMessages(MessageQueue queue) throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        for (Message m : queuedMessages(queue)) {
            if (isAsyncHttp(m)) {
                messages.add(m);
            }
        }
        return messages;
    }

    private static boolean isAsyncHttp(Message m) {
        return m.getTarget() != null && m.getTarget().getClass().getName().startsWith("com.loopj.");
    }

    /**
     * All messages in the queue, in order; the caller holds the queue's lock.
     */
    private static List<Message> queuedMessages(MessageQueue queue) throws Exception {
        final Field head = MessageQueue.class.getDeclaredField("mMessages");
        final Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        final List<Message> messages = new ArrayList<Message>();
        for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
            messages.add(m);
        }
        return messages;
    }
}
