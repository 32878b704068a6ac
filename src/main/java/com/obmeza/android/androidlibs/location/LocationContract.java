/*
 * MVP contract for picking a place by address. LocationActivity implements View to draw the map,
 * start geocoding and show results, and LocationPresenter, the UserActionsListener, receives the
 * user's actions. The presenter calls View methods in order: client and map setup, then
 * registerReceiver, then markers and addresses.
 */
package com.obmeza.android.androidlibs.location;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;

/**
 * Contrato MVP da feature de localização por endereço
 */
interface LocationContract {

    String TAG = "Location";

    interface View {

        void requestLocationPermission();

        void showLocationSettingsDialog(@NonNull Status locationSettingsStatus);

        /**
         * Define o endereço de um local a partir de informações fornecidas.
         */
        void showAddress();

        /**
         * Obtém um endereço a partir de uma localização e define o endereço da view.
         *
         * @param location Localização de referência
         */
        void showAddress(@NonNull Location location);

        /**
         * Forward geocoding: the implementation finds the address's location and then marks and
         * shows it.
         */
        void showAddress(@NonNull String address);

        /**
         * Apresenta o marcador no mapa.
         *
         * @param location Localização do marcador
         */
        void showMapMarker(@NonNull Location location);

        void setGoogleMap(GoogleMap googleMap);

        void drawGoogleMap(OnMapReadyCallback mapReadyCallback);

        void createGoogleApiClient(GoogleApiClient.ConnectionCallbacks connectionCallback, GoogleApiClient.OnConnectionFailedListener errorCallback);

        /**
         * Starts listening for geocoding results and attaches the map and search listeners; it
         * needs the map to be set first.
         */
        void registerReceiver();

        /**
         * May return null before createGoogleApiClient has been called.
         */
        GoogleApiClient getGoogleApiClient();

        void showSuggestions(@NonNull List<String> addresses);

        /**
         * Fecha a interface
         */
        void close();
    }

    interface UserActionsListener {
        void authorizeLocationPermission();

        void authorizeLocationSettingsChange();

        void forbidLocationSettingsChange();

        /**
         * Receives the partial text of the search box as it is typed, for suggestions.
         */
        void typeAddress(String text);

        /**
         * Receives a full address to look up, from the keyboard's Done key or from a chosen
         * suggestion.
         */
        void submitSearch(String text);

        void setAutoLocation();

        /**
         * Removes a location request still waiting for its first fix, as the view closes.
         */
        void stopLocationUpdates();
    }
}
