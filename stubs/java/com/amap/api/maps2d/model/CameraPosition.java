/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.CameraPosition: where the camera points
 * (target) and its zoom level. Tilt and bearing are left out (the app sets neither).
 */
package com.amap.api.maps2d.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
