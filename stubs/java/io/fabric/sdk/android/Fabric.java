// Stand-in for Fabric (the Crashlytics host SDK, not rebuilt): it is never initialised here.
package io.fabric.sdk.android;

public final class Fabric {
    private Fabric() {
    }

    public static boolean isInitialized() {
        return false;
    }
}
