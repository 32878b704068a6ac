package com.obmeza.android;

import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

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
}
