/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.UiSettings: the map's control switches; they do
 * nothing (the stand-in view draws no controls).
 */
package com.amap.api.maps2d;

public final class UiSettings {

    UiSettings() {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
