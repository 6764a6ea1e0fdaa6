/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.model.Circle: a circle drawn on the map. The
 * stand-in map draws no circles, so it holds nothing.
 */
package com.amap.api.maps2d.model;

public final class Circle {
}
