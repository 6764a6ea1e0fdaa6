/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: names the
 * image of a marker. The stand-in map draws no icons, so it keeps nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
