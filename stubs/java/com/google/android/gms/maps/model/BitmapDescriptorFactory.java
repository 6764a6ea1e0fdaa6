/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
 * makes marker images. Only fromResource, which the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
