/*
 * Stand-in for com.NYXDigital.NiceSupportMapFragment, a Google Maps SupportMapFragment that can
 * stop a scrolling parent from taking the map's drag gestures. The stand-in map view has no drag
 * gestures, so the switch does nothing.
 */
package com.NYXDigital;

import com.google.android.gms.maps.SupportMapFragment;

public class NiceSupportMapFragment extends SupportMapFragment {

    public NiceSupportMapFragment() {
    }

    public void setPreventParentScrolling(boolean preventParentScrolling) {
    }
}
