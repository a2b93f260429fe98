// Stand-in for the Places SDK's PlacesClient: predictions computed from the query through android's Geocoder.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesClient {
    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

    /** Test hook: the geocoder answering the queries (give it addresses with ShadowGeocoder). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    /**
     * Up to 5 geocoder matches for the query, completed on the main looper. Uses the listener
     * form of getFromLocationName (API 33), the one Robolectric's ShadowGeocoder answers.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        geocoder.getFromLocationName(request.query, 5, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                final List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    predictions.add(toPrediction(address));
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        source.setResult(new FindAutocompletePredictionsResponse(predictions));
                    }
                });
            }

            @Override
            public void onError(final String errorMessage) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        source.setException(new IOException(errorMessage));
                    }
                });
            }
        });
        return source.getTask();
    }

    /** Primary: the street part of the first address line; secondary: "locality, adminArea". */
    private static AutocompletePrediction toPrediction(Address address) {
        String primary = address.getAddressLine(0);
        if (primary == null) {
            primary = address.getThoroughfare();
        } else if (primary.contains(",")) {
            primary = primary.substring(0, primary.indexOf(','));
        }
        String secondary = address.getLocality() + ", " + address.getAdminArea();
        return new AutocompletePrediction(primary, secondary);
    }
}
