package com.obmeza.android.ui.activities.util;

/**
 * Type of the helper that hides the system bars (status and navigation bar) of a full screen
 * activity. SplashFullscreenActivity only declares a field of this type and never creates one, so
 * no behaviour is needed here.
 */
public abstract class SystemUiHider {
}
