package com.obmeza.android;

/**
 * Values that differ between the production build and the development builds.
 */
public final class BuildDependentConstants {

    /**
     * False for this development build: screens show the development notice and product images
     * are loaded from their source URLs instead of the production thumbnail proxy.
     */
    public static final boolean IS_PRODUCTION = false;

    private BuildDependentConstants() {
    }
}
