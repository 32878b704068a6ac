/*
 * Batches tracking events: callers queue Events in the EventScheduler singleton, whose background
 * timer starts this IntentService while the queue is non-empty. Each intent sends up to ten unsent
 * events through EventTracking and records them, and only onDestroy removes the sent events from
 * the queue. Because sent events stay queued until then, later intents skip them by filtering
 * against mSentEvents.
 */
package com.obmeza.android.tracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EventTrackingService extends IntentService {

    /**
     * Events already sent during this service instance's life, used first as the filter and then
     * as the removal list.
     */
    private final ArrayList<Event> mSentEvents = new ArrayList<>();

    public EventTrackingService() {
        super("Events");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final EventScheduler scheduler = EventScheduler.getInstance(EventTrackingService.this);
        final List<Event> events = scheduler.getEvents();
        // Works on a snapshot, so removing already-sent events here leaves the shared queue
        // untouched.
        events.removeAll(mSentEvents);
        if (!events.isEmpty()) {
            sendEvents(events);
        }
    }

    @Override
    public void onDestroy() {
        final EventScheduler scheduler = EventScheduler.getInstance(EventTrackingService.this);
        scheduler.removeEvents(mSentEvents);
        mSentEvents.clear();
        super.onDestroy();
    }

    private void sendEvents(List<Event> events) {
        // For example, 23 pending events go out as 10, then 10, then 3 over successive intents.
        final int maximumEvents = 10;

        int i = 0;
        // The do-while always sends at least one event, so the caller must pass a non-empty list.
        do {
            Event event = events.get(i);
            EventTracking.sendEvent(getApplicationContext(), event);
            mSentEvents.add(event);
        } while (++i != maximumEvents && i < events.size());
    }

    public final static class EventScheduler {

        private static EventScheduler sInstance;
        private final ScheduledExecutorService mThreadPoolExecutor;
        private final ArrayList<Event> mEvents = new ArrayList<>();
        private EventScheduler(final Context context) {
            mThreadPoolExecutor = Executors.newSingleThreadScheduledExecutor();
            // Uses a fixed delay: the first check runs after 1 second, then each later check 5
            // seconds after the previous one ends.
            mThreadPoolExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (!getEvents().isEmpty()) {
                        Intent eventService = new Intent(context, EventTrackingService.class);
                        context.startService(eventService);
                    }
                }
            }, 1, 5, TimeUnit.SECONDS);

        }

        public static synchronized EventScheduler getInstance(Context context) {
            if (sInstance == null) {
                // Keeps the application context, so the scheduler never holds on to an Activity.
                sInstance = new EventScheduler(context.getApplicationContext());
            }
            return sInstance;
        }

        /**
         * Snapshot copy of the queue, taken under the queue lock.
         */
        @NonNull
        private synchronized List<Event> getEvents() {
            return new ArrayList<>(mEvents);
        }

        @MainThread
        public synchronized void addEvent(Event event) {
            mEvents.add(event);
        }

        @MainThread
        private synchronized void removeEvents(ArrayList<Event> events) {
            mEvents.removeAll(events);
        }
    }
}
