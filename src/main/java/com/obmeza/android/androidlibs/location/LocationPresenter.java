/*
 * Shows a map with a location marker and an address, getting the location either from Google Play
 * Services (fused location, a settings check, Places autocomplete) or from the platform
 * LocationManager. The constructor checks Play Services: on success the view builds a
 * GoogleApiClient whose onConnected draws the map, otherwise the map is drawn at once. onMapReady
 * then onMapLoaded start the location work, after a permission request on M-level devices. Both
 * listener classes compare a new fix with the shared cachedLocation and unregister after their
 * first fix. The view is cast to Context throughout, so it must be one.
 */
package com.obmeza.android.androidlibs.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obmeza.android.androidlibs.os.SystemVersion;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class LocationPresenter implements LocationContract.UserActionsListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Must also be a Context: every cast of it to Context would throw ClassCastException
     * otherwise.
     */
    @NonNull
    private final LocationContract.View view;
    /**
     * When set, onMapLoaded shows this location and requests no device location at all.
     */
    @Nullable
    private final Location initialLocation;
    /**
     * Single instances, so the object passed to requestLocationUpdates is the same one later given
     * to removeUpdates.
     */
    private final PlayServicesLocationListener playServicesLocationListener = new PlayServicesLocationListener();
    private final SystemLocationListener systemLocationListener = new SystemLocationListener();

    /**
     * Written only by non-forced requests; the listeners keep it as the fallback when a new fix is
     * not judged better, so a forced request still compares against the last cached value.
     */
    @Nullable
    private Location cachedLocation;


    LocationPresenter(@NonNull LocationContract.View view,
                      @Nullable Location initialLocation) {
        this.view = view;
        this.initialLocation = initialLocation;

        // Any result code not named below matches no case, so neither the client nor the map is
        // created.
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable((Context) view);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                /**
                 * Google Play Services está disponível e atualizado
                 *
                 * Ao conectar-se com a Google API via { createGoogleApiClient(ConnectionCallbacks, OnConnectionFailedListener)
                 * }, o objeto {@code GoogleMap}
                 * é obtido dentro de {@code onConnected(Bundle)} via { drawGoogleMap(OnMapReadyCallback)
                 * }
                 */
                view.createGoogleApiClient(playServicesLocationListener, playServicesLocationListener);
                break;
            // Without Play Services the map is drawn straight away; onMapLoaded then finds
            // isPlayServicesAvailable false and takes the LocationManager path.
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_UPDATING:
                /*
                    Play Services não disponível
                    Criar o mapa imediatamente e obter localização via API padrão
                 */
                Log.w("Location", "Play Services indisponível; Android Location API em uso");
                view.drawGoogleMap(LocationPresenter.this);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                /*
                    Play Services disponível mas desatualizado ou desabilitado
                 */
                Log.w("Location", "Play Services desatualizado ou desabilitado; interação com usuário é recomendada");
                // These codes also fail isPlayServicesAvailable later, so they end on the
                // LocationManager path too.
                view.drawGoogleMap(LocationPresenter.this);
                break;
        }
    }

    /* OnMapReadyCallback */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        view.setGoogleMap(googleMap);
        // Location work waits for the load callback rather than starting here, so markers are
        // placed on a map that has finished loading.
        googleMap.setOnMapLoadedCallback(this);
    }

    /* OnMapLoadedCallback */
    @Override
    public void onMapLoaded() {
        Log.d("Location", "Mapa pronto e carregado");

        view.registerReceiver();

        if (initialLocation != null) {
            Log.d("Location", "Exibindo localização pré-selecionada");

            view.showMapMarker(initialLocation);
            view.showAddress();
        } else {
            // Availability is checked again here instead of being remembered from the constructor;
            // authorizeLocationPermission repeats the same choice once permission is granted.
            if (isPlayServicesAvailable((Context) view)) {
                if (SystemVersion.matches(Build.VERSION_CODES.M)) {
                    view.requestLocationPermission();
                } else {
                    requestPlayServicesLocation(false);
                }
            } else {
                if (SystemVersion.matches(Build.VERSION_CODES.M)) {
                    view.requestLocationPermission();
                } else {
                    requestLocation(false);
                }
            }
        }
    }

    /**
     * True only for SUCCESS, so an outdated or disabled Play Services counts as unavailable.
     */
    private static boolean isPlayServicesAvailable(@NonNull Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * With forceUpdate false, a cached fused location is shown and nothing more is requested; only
     * when none exists, or when forced, is a new request built and the settings check started.
     */
    private void requestPlayServicesLocation(boolean forceUpdate) {
        Log.d("Location", "Google Play Services Location Request");

        if (!forceUpdate) {
            /*
                Checa por uma localização em cache
             */
            cachedLocation = LocationServices.FusedLocationApi.getLastLocation(view.getGoogleApiClient());

            /**
             * Se {@code cachedLocation} for null, nenhuma localização foi obtida anteriormente;
             * caso possua uma localização válida, ela é exibida
             */
            if (cachedLocation != null) {
                view.showMapMarker(cachedLocation);
                view.showAddress(cachedLocation);
            }
        }


        /**
         * Caso {@code forceUpdate == true} uma nova localização deve ser obtida;
         * caso não, ela deve ser obtida somente se não há localização em cache
         */
        if (cachedLocation == null || forceUpdate) {
            /**
             *  Alta precisão quando a atualização é forçada; caso contrário, precisão balanceada
             */
            final LocationRequest locationRequest = new LocationRequest()
                    .setInterval(12 * 1000)
                    .setFastestInterval(10 * 1000)
                    .setPriority(forceUpdate ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // The settings check is built from the same LocationRequest, so it tests exactly the
            // priority that will later be requested.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true)
                    .addLocationRequest(locationRequest);

            /**
             * Para que a localização seja obtida, deve-se garantir que as configurações de localização
             * estão ok (GPS e localização mobile/network)
             *
             * Caso estejam desabilitadas, elas serão solicitadas ao usuário testando-se com
             * {@code SettingsApi.checkLocationSettings(client, builder)}
             */
            PendingResult<LocationSettingsResult> pendingResult =
                    LocationServices.SettingsApi.checkLocationSettings(view.getGoogleApiClient(), builder.build());

            // Stored before the callback is set, because onResult and
            // authorizeLocationSettingsChange call request(), which reads this field.
            playServicesLocationListener.setLocationRequest(locationRequest);

            // With the 10 s timeout, a late result arrives as a timeout status, which matches no
            // case in onResult, so nothing further happens.
            pendingResult.setResultCallback(playServicesLocationListener,
                    10, TimeUnit.SECONDS);
        }
    }

    /**
     * Same cache-then-request flow as requestPlayServicesLocation, using the platform
     * LocationManager.
     */
    private void requestLocation(boolean forceUpdate) {
        Log.d("Location", "Android API Location Request");

        final LocationManager locationManager =
                (LocationManager) ((Context) view).getSystemService(Context.LOCATION_SERVICE);

        // GPS when enabled; otherwise the network provider is used without checking whether it is
        // enabled.
        final String selectedProvider =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                        LocationManager.GPS_PROVIDER :
                        LocationManager.NETWORK_PROVIDER;

        if (!forceUpdate) {
            cachedLocation = locationManager.getLastKnownLocation(selectedProvider);
            if (cachedLocation != null) {
                view.showMapMarker(cachedLocation);
                view.showAddress(cachedLocation);
            }
        }

        if (cachedLocation == null || forceUpdate) {
            // A 10 s minimum time and 0 m minimum distance, so any movement qualifies; the
            // listener removes itself after the first fix, or stopLocationUpdates removes it.
            locationManager.requestLocationUpdates(selectedProvider, 10 * 1000, 0, systemLocationListener);
        }
    }

    /* LocationContract.UserActionsListener */
    @Override
    public void stopLocationUpdates() {
        ((LocationManager) ((Context) view).getSystemService(Context.LOCATION_SERVICE)).removeUpdates(systemLocationListener);
    }

    /* LocationContract.UserActionsListener: */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void authorizeLocationPermission() {
        // Called once permission is granted, it repeats the availability choice onMapLoaded makes,
        // with forceUpdate false.
        if (isPlayServicesAvailable((Context) view)) {
            requestPlayServicesLocation(false);
        } else {
            requestLocation(false);
        }
    }

    /* LocationContract.UserActionsListener: Android Play Services */
    @Override
    public void authorizeLocationSettingsChange() {
        /* Usuário autorizou a alteração das configurações de GPS + Network Location */
        playServicesLocationListener.request();
    }

    /* LocationContract.UserActionsListener: Android Play Services */
    @Override
    public void forbidLocationSettingsChange() {
        // Declining the settings change closes the view rather than falling back to the platform
        // API.
        view.close();
    }

    /* LocationContract.UserActionsListener: Android Play Services */
    @Override
    public void typeAddress(String text) {
        // The type filter value 0 is passed as it stands.
        AutocompleteFilter filter = new AutocompleteFilter.Builder()
                .setTypeFilter(0)
                .build();

        // Corners are southwest (-34.17, -53.42) and northeast (4.68, -51.61); the Places API uses
        // these bounds to bias the predictions.
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(-34.172045, -53.415527),     // southwest
                new LatLng( 04.684561, -51.613770)      // northeast
        );

        PendingResult<AutocompletePredictionBuffer> result =
                Places.GeoDataApi.getAutocompletePredictions(view.getGoogleApiClient(), text, bounds, filter);

        // A new callback per keystroke call, each with its own 10 s timeout, so several results
        // may arrive in any order.
        result.setResultCallback(new PlayServicesPlacesCallback(), 10, TimeUnit.SECONDS);
    }

    /* LocationContract.UserActionsListener: Android Play Services */
    @Override
    public void submitSearch(String search) {
        // The raw search text goes to the view unchanged; no lookup happens here.
        view.showAddress(search);
    }

    /* LocationContract.UserActionsListener */
    @Override
    public void setAutoLocation() {
        GoogleApiClient client = view.getGoogleApiClient();
        // The client must exist and be connected; after SETTINGS_CHANGE_UNAVAILABLE disconnects
        // it, auto location falls to the platform API with forceUpdate true.
        if (isPlayServicesAvailable((Context) view) && client != null && client.isConnected()) {
            requestPlayServicesLocation(true);
        } else {
            requestLocation(true);
        }
    }

    /**
     * One object serves as connection callbacks, settings-check callback and fused location
     * listener, holding the LocationRequest between the settings check and request().
     */
    private final class PlayServicesLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            ResultCallback<LocationSettingsResult>, LocationListener {

        /**
         * Null until setLocationRequest runs, so request() before any requestPlayServicesLocation
         * passes null.
         */
        private LocationRequest locationRequest;

        /* GoogleApiClient.ConnectionCallbacks */
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.i("Location", "Conectado com a Google API");

            /**
             * O GoogleMap é criado somente após a conexão com a Google API
             */
            view.drawGoogleMap(LocationPresenter.this);
        }

        /* GoogleApiClient.ConnectionCallbacks */
        @Override
        public void onConnectionSuspended(int cause) {
            // Suspension is only logged; no reconnect or fallback is attempted here.
            if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                Log.w("Location", "Google API: conexão suspensa, o processo foi interrompido");
            } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                Log.w("Location", "Erro durante a conexão com a Google API");
            } else {
                Log.w("Location", "Google API: Conexão suspensa");
            }
        }

        /* GoogleApiClient.OnConnectionFailedListener */
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            // Only logged; in the Play Services path the map is drawn solely from onConnected, so
            // after a failure no map appears.
            Log.e("Location", String.format("Google API: erro %d - %s", result.getErrorCode(), result.getErrorMessage()));
        }


        /* ResultCallback<LocationSettingsResult> */
        @Override
        public void onResult(@NonNull LocationSettingsResult result) {
            final Status status = result.getStatus();
            // Status codes other than these three, such as a timeout, fall through the switch with
            // no action.
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    /**
                     * Configurações de localização foram previamente habilitadas; a localização
                     * será obtida pelo callback {@link LocationListener}
                     */
                    request();
                    break;

                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    /**
                     * As configurações de localização não estão satisfeitas e a mudança dessas
                     * configurações deve ser autorizada pelo usuário.
                     * Exibimos então o diálogo para o usuário alterar configurações de GPS+localização
                     * por meio do callback {@link LocationContract.View}
                     */
                    view.showLocationSettingsDialog(status);
                    break;

                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    /**
                     * As configurações de localização não estão satisfeitas e não podem ser
                     * alteradas pelo aplicativo
                     */
                    Log.d("Location", "Configurações de localização não satisfazem a requisição; buscando localização pela API padrão");
                    // Disconnecting makes setAutoLocation's isConnected check fail later, keeping
                    // later forced requests on the platform API.
                    view.getGoogleApiClient().disconnect();
                    requestLocation(false);
                    break;
            }
        }

        /**
         * Uses the request stored by setLocationRequest; fixes arrive in onLocationChanged.
         */
        public void request() {
            LocationServices.FusedLocationApi.requestLocationUpdates(view.getGoogleApiClient(), locationRequest, this);
        }

        /* LocationListener - as atualizações são removidas após a primeira localização recebida */
        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location", "NOVA localização obtida pelo Play Services");

            // The marker goes to whichever location isBetterLocation prefers, but the address is
            // always taken from the newly received location.
            final Location newLocation = LocationEvaluation.isBetterLocation(location, cachedLocation) ?
                    location :
                    cachedLocation;

            view.showMapMarker(newLocation);
            view.showAddress(location);

            // Unregistering after the first fix makes this a one-shot request despite the 12 s
            // interval.
            LocationServices.FusedLocationApi.removeLocationUpdates(view.getGoogleApiClient(), this);
        }

        private void setLocationRequest(LocationRequest locationRequest) {
            this.locationRequest = locationRequest;
        }
    }

    /**
     * Platform counterpart of the fused listener, registered by requestLocation and removed after
     * its first fix or by stopLocationUpdates.
     */
    private final class SystemLocationListener implements android.location.LocationListener {

        /* LocationListener */
        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location", "NOVA localização obtida pela API padrão");

            // Same rule as the fused listener: marker from the preferred location, address from
            // the new one.
            final Location newLocation = LocationEvaluation.isBetterLocation(location, cachedLocation) ?
                    location :
                    cachedLocation;

            view.showMapMarker(newLocation);
            view.showAddress(location);

            final LocationManager locationManager =
                    (LocationManager) ((Context) view).getSystemService(Context.LOCATION_SERVICE);
            // Removing here makes the 10 s update request deliver a single fix.
            locationManager.removeUpdates(this);
        }

        /* LocationListener */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // A status outside the three known values leaves this empty, and the log shows only
            // the provider.
            String statusDescription = "";
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    statusDescription = "provider não está funcionando ou respondendo";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    statusDescription = "provider está temporariamente indisponível";
                    break;
                case LocationProvider.AVAILABLE:
                    statusDescription = "provider está habilitado e disponível";
                    break;
            }

            Log.d("Location", String.format("Mudança de estado do %s provider; %s", provider, statusDescription));
        }

        /* LocationListener */
        @Override
        public void onProviderEnabled(String provider) {
            Log.d("Location", provider + " provider habilitado pelo usuário");
        }

        /* LocationListener */
        @Override
        public void onProviderDisabled(String provider) {
            Log.d("Location", provider + " provider desabilitado pelo usuário");
        }
    }

    /**
     * Turns autocomplete predictions into plain strings for the view's suggestion list.
     */
    private final class PlayServicesPlacesCallback implements ResultCallback<AutocompletePredictionBuffer> {

        @Override
        public void onResult(@NonNull AutocompletePredictionBuffer buffer) {
            final Status status = buffer.getStatus();
            // The default label sits before RESOLUTION_REQUIRED, but Java matches case labels by
            // value, so that code still reaches its own case.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // An empty buffer still sends an empty list, which the view receives as no
                    // suggestions.
                    final ArrayList<String> predictions = new ArrayList<>();
                    for (AutocompletePrediction prediction : buffer) {
                        // Passing null to getFullText requests the text with no style applied to
                        // matched substrings.
                        final String placePrediction = prediction.getFullText(null).toString();
                        Log.d("Location", placePrediction);
                        predictions.add(placePrediction);
                    }
                    view.showSuggestions(predictions);
                    break;
                default:
                    Log.w("Location", "Places API retornou um erro - código " + status.getStatusCode());
                    break;
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    Log.w("Location", "Alguma configuração precisa ser alterada no aparelho para que a Places API funcione corretamente");
                    break;
            }

            // Released after every status, including errors, once all predictions have been copied
            // into Strings; the buffer must not be read after this.
            buffer.release();
        }
    }
}
