/*
 * Stand-in for com.NYXDigital.NiceSupportMapFragment, a Google Maps SupportMapFragment that can
 * stop a scrolling parent from taking the map's drag gestures. The stand-in map view has no drag
 * gestures, so the switch is only kept.
 */
package com.NYXDigital;

import com.google.android.gms.maps.SupportMapFragment;

public class NiceSupportMapFragment extends SupportMapFragment {

    private boolean preventParentScrolling = true;

    public NiceSupportMapFragment() {
    }

    public void setPreventParentScrolling(boolean preventParentScrolling) {
        this.preventParentScrolling = preventParentScrolling;
    }
}
