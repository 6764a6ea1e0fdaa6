/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the map's control
 * switches, kept as flags. Only the my-location button switch changes the stand-in view.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;
    private boolean allGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.changed();
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
