/*
 * Exposes the device's Android release name and API level, and checks whether the running level is
 * at least a requested one.
 */
package com.obmeza.android.androidlibs.os;

import android.os.Build;

public final class SystemVersion {

    public static final String NAME = Build.VERSION.RELEASE;
    public static final int API_LEVEL = Build.VERSION.SDK_INT;

    private SystemVersion() {
    }

    public static boolean matches (int apiLevel) {
        return API_LEVEL >= apiLevel;
    }

}
