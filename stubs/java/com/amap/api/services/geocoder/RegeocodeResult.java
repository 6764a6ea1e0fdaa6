/*
 * Stand-in for AMap Search SDK's com.amap.api.services.geocoder.RegeocodeResult: the answer to a
 * reverse-geocoding query. The app asks for none, so it only names the type its listener takes.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

    private RegeocodeResult() {
    }
}
