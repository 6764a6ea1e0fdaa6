/*
 * Sets up post-screen tests on top of AppTestBase. signIn creates a backend user and takes over
 * its session. openPostForm places the device at a random point, starts ApplicationActivity on the
 * Post tab and clicks a post-as button, keeping the activity in app and the form view in form. The
 * remaining helpers act on that form or on the latest alert dialog, idling the main looper after
 * each action so the app's reactions run. awaitJob polls the backend for a published job by its
 * title, and PlaceGeocoder answers geocoder lookups from a static table.
 */
package com.elbevo.android.app.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.ApplicationActivity;
import com.elbevo.android.Backend;
import com.elbevo.android.MojobApplication;
import com.elbevo.android.app.home.AsyncIpGeoDecodeTask;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Test helper for the post screens: a signed-in user, the app started at a place of the test's own. */
public abstract class PostTestBase extends AppTestBase {
    /**
     * Math.random() returns values in [0, 1), so lat falls in [20, 60) and lon in [-170, -130);
     * each test instance gets its own point.
     */
    final double lat = 20 + Math.random() * 40;
    final double lon = -170 + Math.random() * 40;
    /**
     * Set by openPostForm and null until it runs, so every form helper needs openPostForm called
     * first.
     */
    ApplicationActivity app;
    View form;

    MojobApplication mojob() {
        return (MojobApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * When extra is not null, it is PUT onto the new user before ParseUser.become takes over the
     * session, so fields like authData or weiboToken are already on the record the app reads.
     */
    JSONObject signIn(JSONObject extra) throws Exception {
        String email = Backend.unique("post") + "@example.com";
        JSONObject user = Backend.signUp(email, "pw", "Pat", "Poster");
        if (extra != null) {
            Backend.request("PUT", "/parse/users/" + user.getString("objectId"), extra, null);
        }
        ParseUser.become(user.getString("sessionToken"));
        return user;
    }

    /** Ends the signed-in user's session on the backend, as an expired or revoked session is. */
    static void endSession() {
        // Sends the current session token to /parse/logout, while the local ParseUser keeps
        // holding that token.
        Backend.request("POST", "/parse/logout", null, ParseUser.getCurrentUser().getSessionToken());
    }

    /** The IP location has arrived; a country code of the test's own then replaces it. */
    void setCountry(String countryCode) {
        // A latitude within 0.5 of zero counts as no IP answer yet. Waiting for the answer first
        // keeps it from arriving after the test's own country.
        waitUntil("IP location", () -> Math.abs(mojob().getMyLocation().getLatitude()) > 0.5);
        // Builds an IP-location object with only status and countryCode and posts it on the data
        // bus, the way the IP lookup's result is delivered.
        AsyncIpGeoDecodeTask.IPGeoLocation geo = JSONParser.parse(
                "{\"status\":\"success\",\"countryCode\":\"" + countryCode + "\"}", AsyncIpGeoDecodeTask.IPGeoLocation.class);
        Notify.Data.post(geo);
    }

    View openPostForm(int postAs) {
        return openPostForm(postAs, null);
    }

    /**
     * Starts the app with the device's location fix at (lat, lon), shows the Post tab, then (the
     * IP-location answer arriving meanwhile) the country, and opens the post form.
     */
    View openPostForm(int postAs, String country) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The user's geo location and the app's own location both get the same fix before the
        // activity starts, so the form opens at (lat, lon).
        mojob().setUserGeoLocation(fix);
        mojob().setMyLocation(fix);
        // Each idle gives the activity, and then the tab switch, time to build their fragments.
        // Tab 1 is the Post tab, whose fragment is tagged with PostFragment's class name.
        app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        idle(300);
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle(300);
        form = app.getSupportFragmentManager().findFragmentByTag(PostFragment.class.getName()).getView();
        // With a null country the IP-derived country stands; otherwise setCountry waits for the IP
        // answer and then overrides it.
        if (country != null) {
            setCountry(country);
        }
        // postAs is the id of a post-as button, e.g. R.id.post_as_person, and clicking it shows
        // the rest of the form.
        form.findViewById(postAs).performClick();
        idle(100);
        return form;
    }

    void click(int id) {
        form.findViewById(id).performClick();
        idle(50);
    }

    void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * item is the index of a list entry in the latest alert dialog, such as the category or time
     * list that a click just opened.
     */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(200);
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing.
        // String.valueOf turns a null message into the text "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String string(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** A real image file, as the gallery hands one over. */
    static File imageFile() throws Exception {
        // createTempFile has already created the file, so the copy needs REPLACE_EXISTING or it
        // would throw FileAlreadyExistsException.
        File file = File.createTempFile("photo", ".png");
        Files.copy(Paths.get("src/main/res/drawable/ic_icon_96.png"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static GoogleMap googleMap(Fragment fragment) {
        // A one-element array carries the map out of the callback. If getMapAsync has not called
        // back within idle(10), null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
        idle(10);
        return map[0];
    }

    static JSONObject awaitJob(String title) {
        JSONArray[] found = new JSONArray[1];
        // Polls until the Jobs query by title finds a row; the assertion after it fails if the
        // title matched more than one job.
        waitUntil("job " + title, () -> (found[0] = Backend.query("Jobs", Backend.json("title", title))).length() > 0);
        assertEquals(1, found[0].length());
        return found[0].optJSONObject(0);
    }

    /** The host's geocoder, answering the places a test names (the SDK 35 blocking form hangs). */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Shared by every geocoder call; each value holds the latitude at index 0 and the
         * longitude at index 1.
         */
        static final Map<String, double[]> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // An unknown name gives an empty list, never null. A known name gives one US-locale
            // Address with only its coordinates set, whatever max is.
            List<Address> found = new ArrayList<>();
            double[] point = PLACES.get(name);
            if (point != null) {
                Address address = new Address(Locale.US);
                address.setLatitude(point[0]);
                address.setLongitude(point[1]);
                found.add(address);
            }
            return found;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // Answers the listener at once, on the calling thread, with the same list the blocking
            // form returns.
            listener.onGeocode(getFromLocationName(name, max));
        }
    }
}
