/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.MarkerOptions: the builder passed to
 * AMap.addMarker (only its position is kept).
 */
package com.amap.api.maps2d.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
