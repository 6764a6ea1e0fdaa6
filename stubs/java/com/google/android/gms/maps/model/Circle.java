/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle drawn on
 * the map. The stand-in map draws no circles, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {
}
