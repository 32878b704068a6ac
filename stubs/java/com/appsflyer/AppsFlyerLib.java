// Stand-in for the AppsFlyer SDK (an analytics service, not rebuilt): it records nothing and sends nothing,
// and never calls the conversion listener back.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class AppsFlyerLib {
    public static final String LOG_TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void setAppUserId(String userId) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
    }
}
