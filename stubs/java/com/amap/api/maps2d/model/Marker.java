/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.Marker: a marker placed on the map, kept as
 * plain data (its position).
 */
package com.amap.api.maps2d.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
