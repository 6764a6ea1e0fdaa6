/*
 * Stand-in for AMap Search SDK's com.amap.api.services.geocoder.GeocodeSearch: looks a place name up
 * and answers through OnGeocodeSearchListener on the main thread. The lookup is handed on to the
 * host's android.location.Geocoder ("name, city" when a city is given), through its listener form
 * (API 33+, the one Robolectric's ShadowGeocoder answers). As the app expects, rCode 0 means
 * success (the list may then be empty, when nothing was found); a failed lookup (no geocoder
 * service, I/O error, bad query) answers a non-zero rCode and a null result.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILURE = 1;
    private static final int MAX_RESULTS = 10;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String name = placeName(query);
        Geocoder geocoder = new Geocoder(context);
        try {
            geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    answer(new GeocodeResult(toGeocodeAddresses(found)), CODE_SUCCESS);
                }

                @Override
                public void onError(String message) {
                    answer(null, CODE_FAILURE);
                }
            });
        } catch (IllegalArgumentException e) {
            answer(null, CODE_FAILURE);
        }
    }

    private static String placeName(GeocodeQuery query) {
        String name = query.getLocationName();
        String city = query.getCity();
        if (name != null && city != null && !city.trim().isEmpty()) {
            name = name + ", " + city;
        }
        return name;
    }

    private static List<GeocodeAddress> toGeocodeAddresses(List<Address> found) {
        List<GeocodeAddress> addresses = new ArrayList<>();
        if (found != null) {
            for (Address address : found) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    addresses.add(new GeocodeAddress(new LatLonPoint(address.getLatitude(), address.getLongitude())));
                }
            }
        }
        return addresses;
    }

    /** Always reaches the listener later, on the main thread, as the real SDK's callback does. */
    private void answer(final GeocodeResult result, final int rCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGeocodeSearchListener current = listener;
                if (current != null) {
                    current.onGeocodeSearched(result, rCode);
                }
            }
        });
    }
}
