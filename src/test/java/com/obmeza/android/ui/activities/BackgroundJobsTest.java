/*
 * Runs background jobs end to end under Robolectric against the servers reached through
 * ParseMaster and HTTPHelper. setUp grants location permissions, calls NewDevice.start, then
 * resets the event queue and Amplitude's database for this application. Each test triggers work
 * through a screen or an alarm, picks up the started service intent with Background.nextStarted,
 * runs it to completion with Background.run, and checks the outcome in Parse rows, saved
 * preferences or Amplitude's stored events. MainLooperWait.until polls conditions that depend on
 * asynchronous work; the run timestamp keeps names and campaign ids distinct between runs on the
 * shared servers.
 */
package com.obmeza.android.ui.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.datasource.cache.CountryCurrencyInfoCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.persistance.TrackingPreferences;
import com.obmeza.android.services.CurrencyService;
import com.obmeza.android.services.TrackerGPSService;
import com.obmeza.android.tracking.Background;
import com.obmeza.android.tracking.EventAttribution;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.fragments.PushFragmentActivity;
import com.obmeza.android.utils.HTTPHelper;
import com.obmeza.android.utils.Utils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pushwoosh.fragment.PushFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background parts. The location tracker started by the splash's alarm, the
 * event queue flushed to the trackers, the currency of the user's country, and pushes reaching
 * the screens that read "push-notification".
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final long run = System.nanoTime();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so location code gets past its permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewDevice.start();
        Background.newEventQueue();
        Background.newAmplitudeDatabase(app);
    }

    @Test
    public void theSplashAlarmStartsTheTrackerWhichSendsTheDevicesPlaceOnce() throws Exception {
        Location here = NewDevice.somewhereNew(false);
        // Kept to compare with what the tracker stores, within 1e-6 degrees.
        final double latitude = here.getLatitude();
        final double longitude = here.getLongitude();

        app.getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        // The listing screen is built from the intent the splash started, as Android would open
        // it.
        Robolectric.buildActivity(ProductListingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The alarm is fired only once the cached place matches, so the tracker has the device's
        // place to send.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(new PrefsAddressCache(app, new AddressMapper()).restoreLocation().getLatitude() - latitude) < 1e-6;
            }
        }));

        final String me = ParseUser.getCurrentUser().getObjectId();
        // Trackings rows are filtered by the signed-in user's id.
        final JSONObject where = new JSONObject().put("userId", me);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The splash's repeating alarm; sending its PendingIntent records a started
        // TrackerGPSService intent that nextStarted then picks up.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarm.operation.send();
        Background.run(TrackerGPSService.class, Background.nextStarted(app, TrackerGPSService.class));
        JSONArray rows = ParseMaster.find("Trackings", where);
        // One row for the user; after the move below it is still one row, updated in place.
        assertEquals(1, rows.length());
        assertEquals(latitude, rows.getJSONObject(0).getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(longitude, rows.getJSONObject(0).getJSONObject("location").getDouble("longitude"), 1e-6);

        // Ten minutes later at the same place: nothing new is sent.
        String sent = rows.getJSONObject(0).getString("updatedAt");
        alarm.operation.send();
        Background.run(TrackerGPSService.class, Background.nextStarted(app, TrackerGPSService.class));
        // An unchanged updatedAt shows the row was not written again.
        assertEquals(sent, ParseMaster.find("Trackings", where).getJSONObject(0).getString("updatedAt"));

        // The device moves east only, on the same latitude: the new place is sent, once.
        final double east = longitude + 1;
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(latitude);
        // Only the longitude changes, by one degree, so a move on one axis alone must be enough to
        // send.
        moved.setLongitude(east);
        moved.setAccuracy(20);
        moved.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // Waits for the cache to hold the new longitude before firing; firing earlier would let
        // the tracker see the old place.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(new PrefsAddressCache(app, new AddressMapper()).restoreLocation().getLongitude() - east) < 1e-6;
            }
        }));
        alarm.operation.send();
        Background.run(TrackerGPSService.class, Background.nextStarted(app, TrackerGPSService.class));
        rows = ParseMaster.find("Trackings", where);
        assertEquals(1, rows.length());
        assertEquals(latitude, rows.getJSONObject(0).getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(east, rows.getJSONObject(0).getJSONObject("location").getDouble("longitude"), 1e-6);
        sent = rows.getJSONObject(0).getString("updatedAt");
        alarm.operation.send();
        Background.run(TrackerGPSService.class, Background.nextStarted(app, TrackerGPSService.class));
        // A second fire after the move leaves updatedAt as it was: the new place is sent once.
        assertEquals(sent, ParseMaster.find("Trackings", where).getJSONObject(0).getString("updatedAt"));
    }

    @Test
    public void aSentOfferIsQueuedAndFlushedToTheTrackersWithThePushThatBroughtTheUser() throws Exception {
        ParseUser seller = HelpInviteBubbleTest.signUp("vendedor" + run);
        ParseObject product = new ParseObject("Products");
        product.put("name", "Violão " + run);
        product.put("description", "Pouco usado");
        product.put("price", 150.0);
        product.put("currency", "BRL");
        product.put("category_id", 3);
        product.put("status", 1);
        product.put("user", seller);
        product.put("user_id", seller.getObjectId());
        product.put("gpscoords", new ParseGeoPoint(-23.55, -46.63));
        // Saving gives the objectId used to open the chat and to pick the event below.
        product.save();
        HelpInviteBubbleTest.signUp("comprador" + run);
        // The chat plays a sound when it shows a new message.
        final boolean[] played = new boolean[1];
        // Robolectric asks this provider when a media player is given a data source, so the flag
        // records that the chat loaded its sound; MediaInfo(500, 0) is a 500 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played[0] = true;
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // The conversation is created on the chat server first; the objectId in its reply opens
        // the chat screen below.
        String reply = HTTPHelper.POST("http://chat.marketplace.example/v1/api/chat/create",
                MessagesActivity.getConversation(seller.getObjectId(), product.getObjectId(), null));
        assertNotNull(reply);

        // The buyer came from a campaign push, then makes an offer in the chat.
        Robolectric.buildActivity(ProductListingActivity.class, new Intent(app, ProductListingActivity.class)
                .putExtra("push-notification", new PushNotification("natal-" + run, "Ofertas de Natal", "promo"))).setup();
        Intent chat = new Intent(app, MessagesActivity.class)
                .putExtra("conversationId", new JSONObject(reply).getString("objectId"))
                .putExtra("productName", product.getString("name")).putExtra("productId", product.getObjectId())
                .putExtra("productPrice", "150").putExtra("userFrom", true).putExtra("userTo", false)
                .putExtra("user_to_objectId", seller.getObjectId()).putExtra("toId", seller.getObjectId())
                .putExtra(MessagesActivity.EXTRA_OFFER, "120");
        ActivityController<MessagesActivity> chatScreen = Robolectric.buildActivity(MessagesActivity.class, chat).setup();

        final String conversationId = new JSONObject(reply).getString("objectId");
        assertTrue("the offer was not sent", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // nr_messages rising above zero on the conversation row shows the offer went out.
                return ParseMaster.get("Conversations", conversationId).optInt("nr_messages") > 0;
            }
        }));
        // Within about five seconds the queue starts its service, which sends the event on.
        final Intent[] flush = new Intent[1];
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // nextStarted skips other started services, so polling it waits only for the
                // queue's flush.
                flush[0] = Background.nextStarted(app, EventTrackingService.class);
                return flush[0] != null;
            }
        }));
        Background.run(EventTrackingService.class, flush[0]);
        JSONObject sent = null;
        // Other user-sent-message events may be stored; the one whose product-id matches this
        // product is kept, the last match winning.
        for (JSONObject event : Background.waitForAmplitude("user-sent-message", 1)) {
            if (product.getObjectId().equals(event.getJSONObject("event_properties").optString("product-id"))) {
                sent = event.getJSONObject("event_properties");
            }
        }
        assertNotNull(sent);
        assertEquals(seller.getObjectId(), sent.getString("user-to-id"));
        // The push source is the first argument of the PushNotification that opened the listing.
        assertEquals("natal-" + run, sent.getString(EventAttribution.PROPERTY_PUSH_SOURCE));
        // The screen's sound for the sent offer, before the screen closes.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played[0];
            }
        }));
        // The screen goes through pause, stop and destroy only after the sound was seen.
        chatScreen.pause().stop().destroy();
    }

    @Test
    public void aUserInArgentinaGetsPesosFromTheCurrencyServiceAndLaterScreensKeepThem() throws Exception {
        ParseUser user = HelpInviteBubbleTest.signUp("argentina" + run);
        user.put("country_code", "AR");
        user.save();
        // The country is saved on the user, but nothing is cached yet, so the default BRL still
        // applies.
        assertEquals("BRL", Utils.loadCountryCurrencyInfo(app).getCurrencyCode());

        Robolectric.buildActivity(ProductNewActivity.class).setup();
        // Opening the posting screen started CurrencyService with the user's country code as an
        // extra.
        Intent lookup = Background.nextStarted(app, CurrencyService.class);
        assertEquals("AR", lookup.getStringExtra(CurrencyService.COUNTRY_CODE_EXTRA));
        Background.run(CurrencyService.class, lookup);
        // The service saves its answer asynchronously; this waits until the cache holds it.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new CountryCurrencyInfoCache().loadSavedCurrency(app) != null;
            }
        }));
        CountryCurrencyInfo saved = Utils.loadCountryCurrencyInfo(app);
        assertEquals("AR", saved.getCountryCode());
        assertEquals("ARS", saved.getCurrencyCode());
        assertEquals("es_AR", saved.getLocaleString());

        // The next screen finds it saved and asks no more.
        Robolectric.buildActivity(ProductNewActivity.class).setup();
        // With a currency saved, the second opening starts no lookup.
        assertEquals(null, Background.nextStarted(app, CurrencyService.class));
    }

    @Test
    public void aTappedPushReachesThePushScreenAndTheScreenItOpensRecordsItsCampaign() throws Exception {
        // The push service hands the tapped push's message to the app's push screen.
        Intent tapped = new Intent(app, PushFragmentActivity.class)
                .putExtra(PushFragment.PUSH_RECEIVE_EVENT, "{\"title\":\"Ofertas de Natal\",\"userdata\":{\"cid\":\"natal\"}}");
        PushFragmentActivity pushScreen = Robolectric.buildActivity(PushFragmentActivity.class, tapped).setup().get();
        // After setup the push message extra is gone from the screen's intent.
        assertFalse(pushScreen.getIntent().hasExtra(PushFragment.PUSH_RECEIVE_EVENT));

        // A screen opened with the push's PushNotification tracks the click and keeps its campaign.
        Robolectric.buildActivity(ProductListingActivity.class, new Intent(app, ProductListingActivity.class)
                .putExtra("push-notification", new PushNotification("natal-" + run, "Ofertas de Natal", "promo"))).setup();
        TrackingPreferences preferences = new TrackingPreferences(app);
        // The attribution, stored as Gson JSON, holds the push's id as its push source.
        assertEquals("natal-" + run, new Gson().fromJson(preferences.getAttribution(), EventAttribution.class).getPushSource());
        // The attribution time is set to now, within the last minute, opening the window.
        assertTrue(System.currentTimeMillis() - preferences.getAttributionTime() < 60000);
        List<JSONObject> clicks = Background.waitForAmplitude("push-clicked", 1);
        boolean found = false;
        for (JSONObject click : clicks) {
            // Any stored click carrying this run's campaign id is enough.
            found |= ("natal-" + run).equals(click.getJSONObject("event_properties").optString("cid"));
        }
        assertTrue(found);

        // A chat message push leaves the campaign as it was.
        Robolectric.buildActivity(ProductListingActivity.class, new Intent(app, ProductListingActivity.class)
                .putExtra("push-notification", new PushNotification("p-user-message", "Nova mensagem", "chat"))).setup();
        // A chat message push does not replace the campaign attribution.
        assertEquals("natal-" + run, new Gson().fromJson(new TrackingPreferences(app).getAttribution(), EventAttribution.class).getPushSource());
    }
}
