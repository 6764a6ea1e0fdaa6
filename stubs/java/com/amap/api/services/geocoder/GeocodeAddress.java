/*
 * Stand-in for AMap Search SDK's com.amap.api.services.geocoder.GeocodeAddress: one place found by
 * a GeocodeQuery. Only its point is kept (the app reads nothing else).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {

    private final LatLonPoint latLonPoint;

    public GeocodeAddress(LatLonPoint latLonPoint) {
        this.latLonPoint = latLonPoint;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
