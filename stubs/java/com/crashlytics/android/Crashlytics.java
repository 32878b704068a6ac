// Stand-in for Crashlytics (a crash-reporting service, not rebuilt): reports go nowhere.
package com.crashlytics.android;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
