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

    /**
     * Up to 5 geocoder matches for the query, completed on the main looper (the geocoder's
     * listener form runs off the caller's thread, as the real client does).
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

    /** Primary: the street part of the first address line; secondary: the rest (city, state). */
    private static AutocompletePrediction toPrediction(Address address) {
        String line = address.getAddressLine(0);
        int comma = line.indexOf(',');
        return comma < 0 ? new AutocompletePrediction(line, "") : new AutocompletePrediction(line.substring(0, comma), line.substring(comma + 1).trim());
    }
}
