// Stand-in for the old Play services Places API (not served at a pre-AndroidX version). The Geo Data API rides
// on the location services client here, and autocompletion is answered by Android's own Geocoder: the
// addresses it finds for the typed text inside the given bounds.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }

    public static final class GeoDataApi {
        private static final int MAX_RESULTS = 5;

        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
                String query, LatLngBounds bounds, AutocompleteFilter filter) {
            List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
            Status status = new Status(CommonStatusCodes.SUCCESS);
            try {
                // The Geocoder lookup blocks on the calling thread and the filter argument is
                // ignored; the real Places API queries Google's servers asynchronously and applies
                // the filter.
                List<Address> addresses = new Geocoder(client.getContext()).getFromLocationName(query, MAX_RESULTS,
                        bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude);
                if (addresses != null) {
                    for (Address address : addresses) {
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                        }
                        predictions.add(new AutocompletePrediction(text.toString()));
                    }
                }
            } catch (IOException e) {
                status = new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage());
            }
            return new ImmediateResult(new AutocompletePredictionBuffer(status, predictions));
        }
    }

    private static final class ImmediateResult extends PendingResult<AutocompletePredictionBuffer> {
        private final AutocompletePredictionBuffer buffer;
        private boolean canceled;

        ImmediateResult(AutocompletePredictionBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public AutocompletePredictionBuffer await() {
            return buffer;
        }

        @Override
        public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
            return buffer;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback) {
            // Calls back at once on the caller's thread unless cancel came first; a real
            // PendingResult delivers its result later.
            if (!canceled) {
                callback.onResult(buffer);
            }
        }

        /**
         * The timeout is ignored, since the result already exists.
         */
        @Override
        public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback, long time,
                                      TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
