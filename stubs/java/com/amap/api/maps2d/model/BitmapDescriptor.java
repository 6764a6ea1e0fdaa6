/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.BitmapDescriptor: names the image of a
 * marker. The stand-in map draws no icons, so it keeps nothing.
 */
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
