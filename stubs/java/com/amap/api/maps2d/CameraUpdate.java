/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.CameraUpdate: a camera move made by
 * CameraUpdateFactory. It holds a new target, a new zoom, or both (an absent part is null/NaN).
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
