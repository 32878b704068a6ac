/*
 * Checks the rules the background jobs follow: how many queued events a flush sends, the
 * attribution window, the currency per country with its default, and the tracker's alarm. setUp
 * resets the EventScheduler singleton and reopens Amplitude's database for this test's
 * application, in that order, so queued events and stored rows from other tests cannot leak in.
 * Queue tests fill the scheduler with twelve numbered events, start EventTrackingService through
 * Background or a ServiceController, and count what Amplitude stored under a name unique to the
 * run. A marker event logged at the end gives pending writes time to land before counts are taken.
 */
package com.obmeza.android.tracking;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.datasource.FileCountryCurrencyStore;
import com.obmeza.android.datasource.cache.CountryCurrencyInfoCache;
import com.obmeza.android.datasource.realm.RealmCountryCurrencyStore;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.persistance.TrackingPreferences;
import com.obmeza.android.services.CountryCurrencyDelegate;
import com.obmeza.android.services.TrackerGPSService;
import com.obmeza.android.ui.activities.SplashFullscreenActivity;
import com.obmeza.android.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the background jobs rest on: the event queue's flush and the attribution window, the
 * currency by country with its default, and the tracker's interval.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {

    /**
     * A new value per test instance, suffixed to event names so each test counts only its own
     * events.
     */
    private final long run = System.nanoTime();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Keeps the advertising-id lookup from waiting on a binding Robolectric cannot serve.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Background.newEventQueue();
        Background.newAmplitudeDatabase(app);
    }

    @Test
    public void eachFlushSendsAtMostTenQueuedEventsAndLeavesTheRestForTheNext() throws Exception {
        // All twelve are queued before the service starts.
        String name = queueTwelve("regra-fila-" + run);
        Background.run(EventTrackingService.class, new Intent(app, EventTrackingService.class));
        // Ten stored after one flush, and element 9 carries "9", so the flush sent the first ten
        // in queue order.
        List<JSONObject> sent = Background.waitForAmplitude(name, 10);
        assertEquals("9", sent.get(9).getJSONObject("event_properties").getString("ordem"));
        // The second flush sends the two left, numbered 10 and 11.
        Background.run(EventTrackingService.class, new Intent(app, EventTrackingService.class));
        sent = Background.waitForAmplitude(name, 12);
        assertEquals("11", sent.get(11).getJSONObject("event_properties").getString("ordem"));
        // Nothing is left: a third flush sends nothing (the marker is logged after it).
        Background.run(EventTrackingService.class, new Intent(app, EventTrackingService.class));
        Amplitude.getInstance().logEvent("marcador-" + run);
        Background.waitForAmplitude("marcador-" + run, 1);
        // Still exactly twelve: any event sent twice would raise the count.
        assertEquals(12, Background.amplitudeEvents(name).size());
    }

    @Test
    public void oneServiceGivenTwoIntentsBeforeItIsDestroyedSendsEachQueuedEventOnce() throws Exception {
        String name = queueTwelve("regra-fila-viva-" + run);
        // The second start reaches the same instance while it still runs, as Android delivers it.
        final ServiceController<EventTrackingService> service = Robolectric
                .buildService(EventTrackingService.class, new Intent(app, EventTrackingService.class))
                .create().startCommand(0, 1).startCommand(0, 2);
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stopping itself with id 2 means it stopped only after the second start was
                // handled; an earlier stopSelf with id 1 would not end the service.
                return shadowOf(service.get()).getStopSelfId() == 2;
            }
        }));
        Amplitude.getInstance().logEvent("marcador-" + run);
        Background.waitForAmplitude("marcador-" + run, 1);
        // Destroyed only after the marker is stored, so the flushes have finished writing.
        service.destroy();
        // Twelve, not more: the second start found no event the first had already sent.
        assertEquals(12, Background.amplitudeEvents(name).size());
    }

    /** Queues 12 events of that name, numbered 0 to 11 in "ordem"; returns the name. */
    private String queueTwelve(String name) {
        // The singleton was reset in setUp, so this instance starts with an empty queue.
        EventTrackingService.EventScheduler queue = EventTrackingService.EventScheduler.getInstance(app);
        for (int i = 0; i < 12; i++) {
            Event event = new Event(name);
            // Property values are strings, so asserts compare "9", not 9.
            event.putProperty("ordem", String.valueOf(i));
            queue.addEvent(event);
        }
        return name;
    }

    @Test
    public void attributionGoesWithEventsUpTo168HoursAfterItWasSet() throws Exception {
        EventAttribution attribution = new EventAttribution();
        attribution.setSource("jornal");
        attribution.setCampaign("natal");
        TrackingPreferences preferences = new TrackingPreferences(app);
        // Stored as Gson JSON, the form the tracking code reads back.
        preferences.setAttribution(new Gson().toJson(attribution));
        long now = System.currentTimeMillis();

        // 168 hours minus five minutes ago: inside the window, with a margin so the test's own
        // running time cannot carry it past the edge.
        preferences.setAttributionTime(now - TimeUnit.HOURS.toMillis(168) + TimeUnit.MINUTES.toMillis(5));
        assertTrue(EventAttribution.isAttributionTime(app));
        // No service is run here; waiting on Amplitude alone sees the event stored, carrying the
        // attribution.
        EventTracking.sendEvent(app, new Event("regra-janela-dentro-" + run));
        JSONObject inside = Background.waitForAmplitude("regra-janela-dentro-" + run, 1).get(0).getJSONObject("event_properties");
        assertEquals("jornal", inside.getString(EventAttribution.PROPERTY_SOURCE));
        assertEquals("natal", inside.getString(EventAttribution.PROPERTY_CAMPAIGN));

        // 169 hours ago, an hour past the window: the event then lacks the source property.
        preferences.setAttributionTime(now - TimeUnit.HOURS.toMillis(169));
        assertFalse(EventAttribution.isAttributionTime(app));
        EventTracking.sendEvent(app, new Event("regra-janela-fora-" + run));
        JSONObject outside = Background.waitForAmplitude("regra-janela-fora-" + run, 1).get(0).getJSONObject("event_properties");
        assertFalse(outside.has(EventAttribution.PROPERTY_SOURCE));
    }

    @Test
    public void theCurrencyComesFromTheCountryInEitherStoreAndDefaultsToTheReal() {
        // The file store takes an upper-case two-letter code and gives both currency and locale
        // string.
        CountryCurrencyInfo brazil = new FileCountryCurrencyStore(app).getCurrencyCode("BR");
        assertEquals("BRL", brazil.getCurrencyCode());
        assertEquals("pt_BR", brazil.getLocaleString());

        RealmCountryCurrencyStore store = new RealmCountryCurrencyStore(app);
        // The Realm store accepts a lower-case code.
        assertEquals("CLP", store.getCurrencyCode("cl").getCurrencyCode());
        // Once a country has its record, its three-letter code finds it too.
        assertEquals("CL", store.getCurrencyCode("CHL").getCountryCode());
        // The delegate also accepts lower case, and keeps the country code as given.
        CountryCurrencyInfo portugal = new CountryCurrencyDelegate().getCountryCurrencyInfo("pt", app);
        assertEquals("EUR", portugal.getCurrencyCode());
        assertEquals("pt", portugal.getCountryCode());
        // An unknown country or an empty code gives null, not a default; the default comes only
        // from Utils.loadCountryCurrencyInfo.
        assertNull(new CountryCurrencyDelegate().getCountryCurrencyInfo("ZZ", app));
        assertNull(new FileCountryCurrencyStore(app).getCurrencyCode(""));

        // Nothing saved yet: the Brazilian real. Once saved, the saved one.
        CountryCurrencyInfo fallback = Utils.loadCountryCurrencyInfo(app);
        assertEquals("BRL", fallback.getCurrencyCode());
        assertEquals("R$", fallback.getCurrencySymbol());
        // Saving through the cache makes Utils return the saved currency instead of the default.
        new CountryCurrencyInfoCache().saveCurrency(app, portugal);
        assertEquals("EUR", Utils.loadCountryCurrencyInfo(app).getCurrencyCode());
    }

    @Test
    public void theSplashSetsOneWakingAlarmForTheTrackerEveryTenMinutes() {
        // Written to the splash's own preferences file before the activity is built, as the jobs
        // test does before relying on the alarm.
        app.getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        // Built twice, yet one alarm is expected: a second splash does not add another.
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).type);
        // 10 * 60 * 1000 ms is ten minutes; the type wakes the device on elapsed time, not
        // wall-clock time.
        assertEquals(10 * 60 * 1000, alarms.get(0).interval);
        // The PendingIntent starts a service, and the checks below show it is TrackerGPSService.
        assertTrue(shadowOf(alarms.get(0).operation).isServiceIntent());
        assertEquals(TrackerGPSService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }
}
