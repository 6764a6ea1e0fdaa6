/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.Marker: a marker placed on the map, kept as
 * plain data (position, title).
 */
package com.amap.api.maps2d.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
