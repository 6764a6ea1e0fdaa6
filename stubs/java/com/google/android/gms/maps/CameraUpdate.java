/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move made
 * by CameraUpdateFactory. It holds a new target, a new zoom, or both (an absent part is null/NaN).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
