/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.BitmapDescriptor: names the image of a
 * marker. Here it only keeps the drawable resource id it was made from.
 */
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
