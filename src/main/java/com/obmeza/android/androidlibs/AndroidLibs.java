/*
 * Application subclass that holds shared broadcast action names and the request codes that tell
 * activity-result callbacks apart.
 */
package com.obmeza.android.androidlibs;

import android.app.Application;

public class AndroidLibs extends Application {

    public interface ACTIONS {
        String BROADCAST_ADDRESS = "broadcast.address";
        String BROADCAST_LOCATION = "broadcast.location";
    }

    public interface REQUEST_CODES {
        int RUNTIME_PERMISSIONS = 230;
        int PLAY_SERVICES_WARNING = 1;
        int LOCATION_SETTINGS_CHANGE = 2;
    }

}
