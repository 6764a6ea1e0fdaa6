/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.BitmapDescriptorFactory: makes marker
 * images. Only fromResource, which the app calls.
 */
package com.amap.api.maps2d.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
