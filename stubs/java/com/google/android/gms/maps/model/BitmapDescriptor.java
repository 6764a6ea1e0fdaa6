/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: names the
 * image of a marker. Here it only keeps the drawable resource id it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
