/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions: the builder
 * passed to GoogleMap.addCircle (centre, radius in metres, stroke and fill). The stand-in map draws
 * no circles, so nothing is kept.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
