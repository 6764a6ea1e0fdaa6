/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. No map is drawn: the
 * camera (target and zoom) and the markers are kept as plain data, and the SupportMapFragment's
 * stand-in view shows them; circles are not kept. Camera moves take effect at once; the callback
 * of animateCamera then hears onFinish on the main thread, or onCancel if another camera move
 * starts first (as a real animation would be interrupted). Must be used on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private CancelableCallback pendingCallback;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(SupportMapFragment fragment) {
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

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    /**
     * The newest last known fix of the host's enabled location providers while the my-location
     * layer is on, otherwise null.
     */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled || fragment.getActivity() == null) {
            return null;
        }
        LocationManager locationManager =
                (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // no location permission: no fix from this provider
            }
        }
        return newest;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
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

    /** Like the real button: the listener may consume the click, else the camera goes to the fix. */
    void performMyLocationButtonClick() {
        if (onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location location = getMyLocation();
        if (location != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    boolean showsMyLocationButton() {
        return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
    }

    int markerCount() {
        return markers.size();
    }

    void changed() {
        fragment.render();
    }
}
