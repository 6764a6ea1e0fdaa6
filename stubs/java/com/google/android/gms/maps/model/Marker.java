/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker placed on
 * the map, kept as plain data (its position).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
