package com.obmeza.android.tracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.obmeza.android.MainLooperWait;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's IntentServices as Android would for a started intent, and reads what Amplitude
 * (the real SDK) stored to send.
 */
public final class Background {

    private Background() {
    }

    /** Creates the service, hands it the intent, waits until its worker stops it, destroys it. */
    public static <T extends IntentService> void run(Class<T> type, Intent intent) throws Exception {
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        assertTrue(type.getSimpleName() + " did not finish", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(controller.get()).isStoppedBySelf();
            }
        }));
        controller.destroy();
    }

    /** The next started service of that class (others are skipped), or null. */
    public static Intent nextStarted(android.app.Application app, Class<?> type) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * The queue is one per process; each test's application gets its own, as a new process would.
     */
    public static void newEventQueue() throws Exception {
        Field instance = EventTrackingService.EventScheduler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Amplitude keeps its database for the process; Robolectric closes every database after a
     * test, so each test's application opens its own, as a new process would.
     */
    public static void newAmplitudeDatabase(Context context) throws Exception {
        Class<?> helper = Class.forName("com.amplitude.api.DatabaseHelper");
        Field instance = helper.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Method open = helper.getDeclaredMethod("getDatabaseHelper", Context.class);
        open.setAccessible(true);
        Field field = AmplitudeClient.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(Amplitude.getInstance(), open.invoke(null, context));
    }

    /**
     * The events of that type that Amplitude holds to upload, oldest first. Read through a
     * connection of its own: Amplitude closes its own after each write.
     */
    public static List<JSONObject> amplitudeEvents(String eventType) throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api");
        List<JSONObject> events = new ArrayList<JSONObject>();
        if (!file.exists()) {
            return events;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = database.rawQuery("SELECT event FROM events ORDER BY id", null);
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject(cursor.getString(0));
                if (eventType.equals(event.optString("event_type"))) {
                    events.add(event);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            // The table is made with the first event.
        } finally {
            database.close();
        }
        return events;
    }

    /** Waits until Amplitude holds count events of that type. */
    public static List<JSONObject> waitForAmplitude(final String eventType, final int count) throws Exception {
        assertTrue(count + " x " + eventType, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return amplitudeEvents(eventType).size() >= count;
            }
        }));
        return amplitudeEvents(eventType);
    }
}
