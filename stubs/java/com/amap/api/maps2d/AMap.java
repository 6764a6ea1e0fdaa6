/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.AMap. No map is drawn: the camera (target and
 * zoom) and the markers are kept as plain data, and the SupportMapFragment's stand-in view shows
 * them; circles are not kept. Camera moves take effect at once; the callback of animateCamera then
 * hears onFinish on the main thread, or onCancel if another camera move starts first (as a real
 * animation would be interrupted). Must be used on the main thread.
 */
package com.amap.api.maps2d;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private CancelableCallback pendingCallback;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;

    AMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        CancelableCallback interrupted = pendingCallback;
        pendingCallback = null;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(target, zoom);
        changed();
        if (callback != null) {
            pendingCallback = callback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingCallback == callback) {
                        pendingCallback = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    /** Removes all markers; the camera stays where it is. */
    public void clear() {
        markers.clear();
        changed();
    }

    /** Does nothing: without a location source the real 2D map shows no fix either. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    /** Stand-in only (test hook): the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // Called by the stand-in view.

    void performClick() {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(cameraPosition.target);
        }
    }

    boolean performLongClick() {
        if (onMapLongClickListener == null) {
            return false;
        }
        onMapLongClickListener.onMapLongClick(cameraPosition.target);
        return true;
    }

    int markerCount() {
        return markers.size();
    }

    private void changed() {
        fragment.render();
    }
}
