/*
 * Stand-in for AMap 2D SDK's com.amap.api.maps2d.SupportMapFragment: a support-v4 Fragment (public
 * no-arg constructor, for <fragment android:name="..."> in layouts) that shows a plain view in
 * place of the map: a flat-coloured FrameLayout with a TextView giving the camera target, the zoom
 * and the marker count, redrawn whenever the map's data changes. A click on the view reports the
 * camera target to the map's OnMapClickListener, a long click to its OnMapLongClickListener.
 * getMap() returns the fragment's map at any time.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
    private static final int TEXT_COLOR = 0xFF555555;

    private final AMap map = new AMap(this);
    private TextView label;

    public SupportMapFragment() {
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(BACKGROUND_COLOR);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(TEXT_COLOR);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        listenForClicks(frame);
        render();
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // support-v4 wraps the view of onCreateView; the wrapper (getView()) reports clicks too.
        listenForClicks(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        label = null;
    }

    private void listenForClicks(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.performClick();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return map.performLongClick();
            }
        });
    }

    void render() {
        if (label == null) {
            return;
        }
        LatLng target = map.getCameraPosition().target;
        int markers = map.markerCount();
        label.setText(String.format(Locale.US, "Map (stand-in)\n%.5f, %.5f  zoom %.1f\n%d marker%s",
                target.latitude, target.longitude, map.getCameraPosition().zoom, markers, markers == 1 ? "" : "s"));
    }
}
