/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the map's control
 * switches. Only the my-location button switch is kept: it changes the stand-in view.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.changed();
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
