package com.obmeza.android.tasks;

import android.os.AsyncTask;

import com.obmeza.android.location.LocationExtractorDelegate;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.ui.activities.LocationMapActivity;

import java.lang.ref.WeakReference;

/**
 * Task que busca informação de localização a partir das coordenadas fornecidas. É executada na
 * Activity de seleção de localização através do mapa e transforma a localização selecionada em um
 * endereço detalhado (cidade, estado, etc.).
 */
public class UserDetailRetrieveLocationGeoReverse extends
        AsyncTask<Void, Void, ExtendedAddress> {
    /**
     * Held weakly so a pending lookup does not keep a closed map screen in memory.
     */
    private final WeakReference<LocationMapActivity> activityWeakReference;
    private final LocationExtractorDelegate locationExtractorDelegate;

    /**
     * Construtor, instancia um {@link LocationExtractorDelegate} para as coordenadas informadas.
     *
     * @param activity activity de onde a task foi executada, que recebe o endereço encontrado.
     * @param lat      latitude no qual a localização será baseada
     * @param lng      longitude no qual a localização será baseada
     */
    public UserDetailRetrieveLocationGeoReverse(LocationMapActivity activity, double lat, double lng) {
        // The delegate is built here, on the calling thread, from the coordinates fixed at
        // construction.
        locationExtractorDelegate = new LocationExtractorDelegate(lat, lng);
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Runs on the main thread. The result is dropped if the activity is gone or finishing, so
     * onLocationRetrieved is only called on a live screen.
     */
    @Override
    protected void onPostExecute(ExtendedAddress address) {
        LocationMapActivity activity;
        if (activityWeakReference != null) {
            activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onLocationRetrieved(address);
            }
        }
    }

    /**
     * Runs off the main thread, because it fetches the JSON results before parsing them into an
     * address.
     */
    @Override
    protected ExtendedAddress doInBackground(Void... params) {
        // getJsonResults() is dereferenced with no null check, so it must return an object here.
        String jsonResults = locationExtractorDelegate.getJsonResults().toString();
        return locationExtractorDelegate.getAmbatanaAddress(jsonResults);
    }
}
