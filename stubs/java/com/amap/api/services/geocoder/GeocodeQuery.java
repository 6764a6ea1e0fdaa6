/*
 * Stand-in for AMap Search SDK's com.amap.api.services.geocoder.GeocodeQuery: a place name to look
 * up, optionally within a city ("" for anywhere).
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {

    private final String locationName;
    private final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCity() {
        return city;
    }
}
