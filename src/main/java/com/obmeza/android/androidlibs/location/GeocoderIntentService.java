/*
 * Android service that turns a location into a street address and zip code, or an address into a
 * location, using the platform Geocoder with the Brazil locale. A caller starts it with one of the
 * two actions from AndroidLibs.ACTIONS and the matching extra. onHandleIntent picks the lookup by
 * action and sends the answer back on a local broadcast that carries the same action.
 * LocationActivity's receiver listens for that broadcast. A failed lookup never reaches the caller
 * as an exception: it still broadcasts, with an empty address or a null location.
 */
package com.obmeza.android.androidlibs.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obmeza.android.androidlibs.AndroidLibs.ACTIONS;
import com.obmeza.android.androidlibs.util.Brazil;

import java.io.IOException;
import java.util.List;

/**
 * Serviço do Android para obter valores via Geocoder
 */
public class GeocoderIntentService extends IntentService {

    private static final String TAG = GeocoderIntentService.class.getSimpleName();

    /**
     * Keys used on both the request intent and the result broadcast, so each receiver reads the
     * same names it sent.
     */
    public interface EXTRAS {
        String LOCATION = "location";
        String ZIP_CODE = "address-zip-code";
        String ADDRESS = "address";
    }

    public GeocoderIntentService() {
        super(TAG);
    }


    /**
     * IntentService runs this on its worker thread, so the blocking Geocoder calls below stay off
     * the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Novo intent");
        // The result reuses the request's action, and the receiver branches on that action to tell
        // the two kinds of answer apart.
        Intent result = new Intent(intent.getAction());
        String address = "";

        Location location = null;
        switch (intent.getAction()) {
            case ACTIONS.BROADCAST_ADDRESS:
                location = intent.getParcelableExtra(EXTRAS.LOCATION);
                String zipCode = null;
                // If the location extra is missing, the NullPointerException is a RuntimeException
                // and lands in the catch below like any lookup failure.
                try {
                    Address geo = getLocationAddress(location.getLatitude(), location.getLongitude());
                    address = String.format("%s, %s", geo.getAddressLine(0), geo.getLocality());
                    zipCode = geo.getPostalCode();
                } catch (IOException | RuntimeException exception) {
                    exception.printStackTrace();
                    Log.e(TAG, "Erro durante a obtenção do endereço");
                }
                result.putExtra(EXTRAS.ADDRESS, address);
                result.putExtra(EXTRAS.ZIP_CODE, zipCode);
                break;
            case ACTIONS.BROADCAST_LOCATION:
                // The address is looked up forward; a null or failed result leaves location null,
                // and the receiver reports "not found".
                Bundle extras = intent.getExtras();
                address = extras.getString(EXTRAS.ADDRESS);
                try {
                    location = getLocation(address);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Erro durante a obtenção da localização");
                }
                result.putExtra(EXTRAS.LOCATION, location);
                break;
            // Any other action, or a missing one, is rejected instead of being answered.
            default:
                throw new UnsupportedOperationException(String.format("Ação %s não permitida/desconhecida", intent.getAction()));
        }

        // Runs for both handled actions, so exactly one reply goes out per request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @NonNull
    private Address getLocationAddress(double latitude, double longitude) throws IOException {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Brazil.LOCALE);
        // Asks for at most one match and uses only the first.
        List<Address> geos = geocoder.getFromLocation(latitude, longitude, 1);
        // An empty answer becomes a RuntimeException so the caller's single catch handles "no
        // result" and I/O errors in the same way.
        if (geos == null || geos.isEmpty()) {
            throw new RuntimeException("O Geocoder não retornou um resultado");
        }
        Address geo = geos.get(0);
        return geo;
    }

    @Nullable
    private Location getLocation(String address) throws IOException {
        Geocoder goeCoder = new Geocoder(getApplicationContext(), Brazil.LOCALE);
        List<Address> targetAddress = goeCoder.getFromLocationName(address, 1);
        if (targetAddress == null || targetAddress.isEmpty()) {
            throw new RuntimeException("O Geocoder não retornou um resultado");
        }
        Address locationAddress = targetAddress.get(0);
        // The Geocoder class name serves as the provider label; only latitude and longitude are
        // filled in.
        Location targetLocation = new Location(Geocoder.class.getName());
        targetLocation.setLatitude(locationAddress.getLatitude());
        targetLocation.setLongitude(locationAddress.getLongitude());
        return targetLocation;
    }
}
