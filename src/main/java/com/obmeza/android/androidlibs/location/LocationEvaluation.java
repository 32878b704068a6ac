/*
 * Decides whether a new location fix should replace the current best one, by comparing age,
 * accuracy and provider. Time decides first: a fix more than two minutes newer always wins, and
 * one more than two minutes older always loses. Within that window, accuracy and provider decide.
 */
package com.obmeza.android.androidlibs.location;

import android.location.Location;

public abstract class LocationEvaluation {
    /* Two minutes time frame locaton updates */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Determina se a {@link Location} obtida é melhor que a atual. Leva em conta a margem delta de tempo, precisão e o provedor
     *
     * @param location            a nova localização
     * @param currentBestLocation a localização atual
     * @return boolean
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // location itself must be non-null, since its time is read with no check.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Calculate the time difference between the two locations
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Times are in milliseconds, so the window is 120000; a fix 150000 ms newer returns true
        // at once.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // Se houver uma diferença de tempo significativa (mais de dois minutos),
        // prefira o mais novo
        if (isSignificantlyNewer) {
            return true;
            // Se a nova localização for significativamente mais antiga
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Verificar se a nova localização é menos precisa do que a localização atual
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Verifica se ambas as localizações são do mesmo provedor
        boolean isProviderTheSame = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determina se a nova localização é melhor ou não
        boolean isFromBetterLocation = isMoreAccurate;
        if (isNewer && !isLessAccurate) {
            isFromBetterLocation = true;
        } else if (isNewer && !isSignificantlyLessAccurate && isProviderTheSame) {
            isFromBetterLocation = true;
        }

        return isFromBetterLocation;
    }

    /** Verifica se dois provedores de localização são os mesmos
     *
     * @param provider1 First provider
     * @param provider2 Second provider
     * @return boolean is same provider
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same, and a null never matches a named one.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
