/*
 * Lets the user view or pick a job location on a map: an AMap map when the application reports the
 * user is in China, a Google map otherwise. onCreate chooses the layout and the setup path from
 * that one flag. Both paths read an edit-mode flag and a starting LatLng, stored as JSON, from the
 * intent, center the camera there, and in edit mode let a long press replace the point. Each map
 * helper records the latest point in mJobLocation, which the save action posts on the Notify data
 * bus before finishing. Search intents are geocoded, and the first hit returns over the bus to an
 * onEventMainThread handler that moves the map.
 */
package com.elbevo.android.app.post;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elbevo.android.R;
import com.elbevo.android.app.search.SearchBaseActivity;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationPickerActivity extends SearchBaseActivity {

    /**
     * Intent extra holding the starting location as JSON for a Google LatLng; both setup paths
     * parse it with JSONParser.
     */
    public static final String INENT_KEY_LOCATIONPICKER = "LocationPicker.Intent";
    /**
     * Boolean extra; when it is absent the value is true, which turns on long-press picking and
     * the settings menu.
     */
    public static final String INENT_KEY_EDIT_MODE = "LocationPicker.Intent_MODE";
    private static final float MAP_ZOOM_LEVEL = 14f;
    /**
     * Set only inside onMapReady, so it stays null on the AMap path and until the Google map is
     * ready.
     */
    private GoogleMap mGoogleMap;
    boolean editMode = true;
    /**
     * Latest point placed on either map, kept as a Google LatLng so the save action posts one type
     * whichever provider drew it; null until a map helper runs.
     */
    private LatLng mJobLocation;
    /**
     * Set in setupViewForChinaUsers only when the fragment returned a map;
     * onEventMainThread(GeocodeAddress) moves this map.
     */
    private AMap mAmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isUserInChina = getMojobApplication().isUserInChina();
        // Each setup path looks up a different map fragment id, so the layout and the path are
        // picked from the same flag.
        if (isUserInChina) {
            super.setContentView(R.layout.activity_location_picker_zh);
        } else {
            super.setContentView(R.layout.activity_location_picker);
        }

        super.setupActionBar(true);

        if (isUserInChina) {
            setupViewForChinaUsers();
        } else {
            setupViews();
        }
    }

    /**
     * AMap setup: getMap() returns the map at once, so the camera move and long-press wiring
     * happen synchronously; if the fragment is missing, an alert is shown instead.
     */
    void setupViewForChinaUsers() {

        editMode = getIntent().getBooleanExtra(INENT_KEY_EDIT_MODE, true);
        final LatLng intentLatLng = JSONParser.parse(getIntent().getStringExtra(INENT_KEY_LOCATIONPICKER), LatLng.class);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_picker_map_amap);

        if (mapFragment == null) {
            showAlertInformDialog("cannot load the map component");
        } else {
            final AMap amap = mapFragment.getMap();

            if (amap != null) {
                this.mAmap = amap;
                amap.setMyLocationEnabled(true);
                amap.getUiSettings().setMyLocationButtonEnabled(true);
                amap.getUiSettings().setAllGesturesEnabled(true);
                amap.getUiSettings().setZoomControlsEnabled(true);
                // AMap has its own LatLng type, so the parsed Google LatLng is copied field by
                // field.
                com.amap.api.maps2d.model.LatLng usrLoc = new com.amap.api.maps2d.model.LatLng(intentLatLng.latitude, intentLatLng.longitude);
                animateToLocation(amap, usrLoc);

                if (editMode) {

                    amap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {

                        @Override
                        public void onMapLongClick(com.amap.api.maps2d.model.LatLng latLng) {

                            // Clearing first removes the previous circle and marker, so only the
                            // newest point is drawn once animateToLocation redraws them.
                            amap.clear();
                            animateToLocation(amap, latLng);
                        }
                    });

                }
            }
        }

    }

    /**
     * Google setup is asynchronous: everything in onMapReady, including storing mGoogleMap,
     * happens only after getMapAsync calls back.
     */
    void setupViews() {

        editMode = getIntent().getBooleanExtra(INENT_KEY_EDIT_MODE, true);
        final LatLng intentLatLng = JSONParser.parse(getIntent().getStringExtra(INENT_KEY_LOCATIONPICKER), LatLng.class);
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_picker_map);

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap googleMap) {

                mGoogleMap = googleMap;
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);

                animateToLocation(googleMap, intentLatLng);

                if (editMode) {

                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                        @Override
                        public void onMapLongClick(LatLng latLng) {

                            googleMap.clear();
                            animateToLocation(googleMap, latLng);
                        }
                    });

                    // In edit mode, the my-location button replaces the point with the device's
                    // current fix and draws only a circle, no marker.
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                        @Override
                        public boolean onMyLocationButtonClick() {

                            boolean returnFlag = false;

                            if (googleMap != null && googleMap.getMyLocation() != null) {
                                googleMap.clear();
                                addCircle(googleMap, new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()));
                                returnFlag = true;
                            }

                            // True consumes the click, so the map skips its default camera move;
                            // with no fix yet it returns false and the default behaviour runs.
                            return returnFlag;
                        }
                    });
                }
            }
        });

    }

    /**
     * Draws a 500-metre circle in theme colours around the point and records it as the current job
     * location.
     */
    void addCircle(GoogleMap googleMap, LatLng latLng) {

        mJobLocation = latLng;
        googleMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(500)
                .strokeColor(getResources().getColor(R.color.theme_secondary_color))
                .strokeWidth(3)
                .fillColor(getResources().getColor(R.color.theme_color_20percent)));
    }

    void addMarker(GoogleMap googleMap, LatLng latLng) {

        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32)));
    }

    /**
     * Records the point at once, then zooms to level 14; only when that zoom finishes does it pan
     * to the point and draw the circle and marker. A cancelled zoom draws nothing, although
     * mJobLocation has already changed.
     */
    void animateToLocation(final GoogleMap googleMap, final LatLng latLng) {

        mJobLocation = new LatLng(latLng.latitude, latLng.longitude);

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MAP_ZOOM_LEVEL);

        googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                addCircle(googleMap, latLng);
                addMarker(googleMap, latLng);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * AMap twin of the Google addCircle: same radius and colours, and it also records the point as
     * a Google LatLng.
     */
    void addCircle(final AMap amap, com.amap.api.maps2d.model.LatLng latLng) {

        mJobLocation = new LatLng(latLng.latitude, latLng.longitude);
        com.amap.api.maps2d.model.CircleOptions options = new com.amap.api.maps2d.model.CircleOptions()
                .center(latLng)
                .radius(500)
                .strokeColor(getResources().getColor(R.color.theme_secondary_color))
                .strokeWidth(3)
                .fillColor(getResources().getColor(R.color.theme_color_20percent));
        amap.addCircle(options);
    }

    /**
     * Also records the point, so the marker alone keeps mJobLocation in step with what is drawn.
     */
    void addMarker(final AMap amap, com.amap.api.maps2d.model.LatLng markerLatLng) {

        mJobLocation = new LatLng(markerLatLng.latitude, markerLatLng.longitude);
        com.amap.api.maps2d.model.MarkerOptions markerOptions = new com.amap.api.maps2d.model.MarkerOptions()
                .position(markerLatLng)
                .icon(com.amap.api.maps2d.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32));
        amap.addMarker(markerOptions);
    }

    /**
     * Runs in the reverse order of the Google variant: pan to the point first, then on finish zoom
     * to level 14 and draw the circle and marker.
     */
    void animateToLocation(final AMap amap, final com.amap.api.maps2d.model.LatLng latLng) {

        mJobLocation = new LatLng(latLng.latitude, latLng.longitude);

        final com.amap.api.maps2d.CameraUpdate cameraUpdate = com.amap.api.maps2d.CameraUpdateFactory.newLatLng(new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude));

        amap.animateCamera(cameraUpdate, new AMap.CancelableCallback() {

            @Override
            public void onFinish() {
                com.amap.api.maps2d.model.LatLng markerLatLng = new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude);
                amap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory.zoomTo(MAP_ZOOM_LEVEL));
                addCircle(amap, markerLatLng);
                addMarker(amap, markerLatLng);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Outside edit mode neither the base menu nor the settings menu is inflated, so no actions
        // are offered.
        if (editMode) {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.settings, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Posts a copy of the last chosen point, if the map has given one, and closes the picker.
            case R.id.action_save:

                if (mJobLocation != null) {
                    Notify.Data.post(new LatLng(mJobLocation.latitude, mJobLocation.longitude));
                }
                finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handled before the superclass sees the intent; only search submissions reach the lookups
        // below.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are acted on. Both branches show the loading indicator and
     * dismiss it when the lookup returns. The first match is posted on the Notify data bus rather
     * than applied directly, and it reaches one of the onEventMainThread handlers.
     */
    void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            log("query:" + query);

            // The flag is read again here, so the geocoder used always matches the map that setup
            // built.
            boolean isUserInChina = getMojobApplication().isUserInChina();

            if (isUserInChina) {
                showLoading();
                GeocodeQuery geoQuery = new GeocodeQuery(query, "");
                GeocodeSearch geocodeSearch = new GeocodeSearch(getApplicationContext());

                GeocodeSearch.OnGeocodeSearchListener listener = new GeocodeSearch.OnGeocodeSearchListener() {

                    @Override
                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                        dismissLoading();
                        // Only rCode 0 is treated as success; any other code, like a null or empty
                        // address list, shows the no-result alert.
                        if (rCode == 0) {
                            if ((geocodeResult != null) && (geocodeResult.getGeocodeAddressList() != null) && !geocodeResult.getGeocodeAddressList().isEmpty()) {
                                // 解析result获取地址描述信息
                                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                                Notify.Data.post(address);
                            } else {
                                showAlertInformDialog(getString(R.string.not_result_found));
                            }
                        } else {
                            showAlertInformDialog(getString(R.string.not_result_found));
                        }
                    }
                };
                geocodeSearch.setOnGeocodeSearchListener(listener);
                // The lookup is asynchronous; the listener above runs when the search returns.
                geocodeSearch.getFromLocationNameAsyn(geoQuery);
            } else {
                AsyncGeoDecoderTask asyncGeoDecoderTask = new AsyncGeoDecoderTask(this);
                asyncGeoDecoderTask.execute(query);
            }
        }
    }

    /**
     * Receives the Address posted by AsyncGeoDecoderTask. It moves the Google map once onMapReady
     * has run.
     */
    public void onEventMainThread(Address address) {

        if (mGoogleMap != null) {
            animateToLocation(mGoogleMap, new LatLng(address.getLatitude(), address.getLongitude()));
        }
    }

    /**
     * Receives the first AMap geocoding hit posted by handleIntent and moves the AMap map there,
     * drawing a new circle and marker through animateToLocation.
     */
    public void onEventMainThread(GeocodeAddress address) {

        animateToLocation(mAmap, new com.amap.api.maps2d.model.LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude()));
    }

    /**
     * Geocodes a place name with the platform Geocoder off the main thread. It is a static class
     * and keeps the activity it was given, using it for the loading indicator, the alert and the
     * application context. Only params[0] is read.
     */
    public static class AsyncGeoDecoderTask extends AsyncTask<String, Void, List<Address>> {

        BaseActivity baseActivity;

        public AsyncGeoDecoderTask(BaseActivity baseActivity) {

            this.baseActivity = baseActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            baseActivity.showLoading();
        }

        @Override
        protected List<Address> doInBackground(String... params) {

            String query = params[0];
            Geocoder geocoder = new Geocoder(baseActivity.getApplicationContext(), Locale.getDefault());
            List<Address> results;

            try {
                // Asks for up to 10 matches, though onPostExecute uses only the first.
                results = geocoder.getFromLocationName(query, 10);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException, such as no network, becomes an empty list, so onPostExecute
                // shows the no-result alert instead of failing.
                results = new ArrayList<>();
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            baseActivity.dismissLoading();

            if (addresses.isEmpty()) {
                baseActivity.showAlertInformDialog(baseActivity.getString(R.string.not_result_found));
            } else {
                // The posted Address reaches onEventMainThread(Address), which moves the Google
                // map once it is ready.
                Notify.Data.post(addresses.get(0));
            }
        }
    }
}
