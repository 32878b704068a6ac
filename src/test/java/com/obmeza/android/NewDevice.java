package com.obmeza.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as the app does on a new device: without Play services (the ad-id service does
 * not bind), with frames that do not move the clock on their own (DialogLoading restarts its
 * animations for as long as it shows, or idling the main looper never ends), and with the
 * automatic anonymous user (Parse lives once per JVM: a user logged in by an earlier test is
 * logged out).
 */
public final class NewDevice {

    private NewDevice() {
    }

    public static void start() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowChoreographer.setPaused(true);
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
    }

    /**
     * A place of the test's own, far from the products of the others, as Android's network
     * provider last knew it (location on; the GPS provider too where asked).
     */
    public static Location somewhereNew(boolean gps) {
        Random random = new Random();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-60 + random.nextDouble() * 120);
        here.setLongitude(-170 + random.nextDouble() * 340);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (gps) {
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        return here;
    }
}
