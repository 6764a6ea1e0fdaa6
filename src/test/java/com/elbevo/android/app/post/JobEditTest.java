/*
 * Drives the job editor against a live backend: each test saves a job for the signed-in user with
 * the Parse SDK, opens JobEditActivity with the JSON form of the MojobData the detail screen
 * passes, changes the form and reads the stored row back. savedJob and openEditor must run in that
 * order, because openEditor reads the fields savedJob stored and sets the shared edit and form
 * fields that photo and the inherited helpers then use. The cases are an in-place save that keeps
 * the currency and photo count, failing saves that leave Save usable, and a company job in China
 * whose location is moved through the AMap picker.
 */
package com.elbevo.android.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.elbevo.android.Backend;
import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.util.JSONParser;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;

public class JobEditTest extends PostTestBase {
    /**
     * The activity opened by the latest openEditor call; null until the first call.
     */
    JobEditActivity edit;

    /** A job of the signed-in user as the Post tab saves one. */
    ParseObject savedJob(boolean company, String currency, int photos) throws Exception {
        // Each photo is uploaded before the job is saved, so images and coverPhoto point at stored
        // files; photos must be at least 1 because the cover is files[photos - 1], the last one.
        ParseObject job = ParseObject.create("Jobs");
        ParseFile[] files = new ParseFile[photos];
        for (int i = 0; i < photos; i++) {
            files[i] = new ParseFile(Files.readAllBytes(imageFile().toPath()));
            files[i].save();
        }
        job.put("title", Backend.unique("Garden work "));
        job.put("description", "Mow the lawn");
        job.put("price", 40f);
        // Duration is in seconds: 14 * 24 * 3600 = 1,209,600, two weeks, which the editor shows as
        // duration_2_week.
        job.put("duration", 14 * 24 * 3600L);
        // 203 is the value the Tutoring choice produces when posting, shown here as
        // category_20_tutoring.
        job.put("category", 203);
        job.put("geo", new ParseGeoPoint(lat, lon));
        job.put("userId", ParseUser.getCurrentUser().getObjectId());
        job.put("currency", currency);
        job.put("skills", "Gardening");
        job.put("images", Arrays.asList(files));
        job.put("coverPhoto", files[photos - 1]);
        // Company fields are put only for company jobs, so a personal job has no isCompanyJob and
        // getBoolean reads it as false in openEditor.
        if (company) {
            job.put("isCompanyJob", true);
            job.put("companyName", "Green Ltd");
            job.put("position", "Gardener");
        }
        job.save();
        return job;
    }

    /** Opens the editor with the intent JobDetailActivity builds from the Home feed's data. */
    View openEditor(ParseObject job) {
        // Copies each stored field into MojobData; MojobCurrency.valueOf needs the stored currency
        // to match a constant name such as GBP, EUR or RMB.
        MojobData data = new MojobData();
        data.setJobId(job.getObjectId());
        data.setTitle(job.getString("title"));
        data.setDescription(job.getString("description"));
        data.setCoverPhotoUrl(job.getParseFile("coverPhoto").getUrl());
        data.setCurrency(MojobCurrency.valueOf(job.getString("currency")));
        data.setPriceInNumber(job.getNumber("price").floatValue());
        data.setDuration(job.getNumber("duration").intValue());
        data.setCategoryIndex(job.getNumber("category").intValue());
        data.setRequiredSkills(job.getString("skills"));
        data.setGeoPoint(job.getParseGeoPoint("geo"));
        data.setCompanyJob(job.getBoolean("isCompanyJob"));
        data.setCompanyName(job.getString("companyName"));
        data.setCompanyPosition(job.getString("position"));
        Intent toEdit = new Intent().putExtra("JobEditActivity.Intent.Data", JSONParser.toJson(data));
        // setup() takes the activity through create, start and resume, so the form is laid out
        // before the tests read it.
        edit = Robolectric.buildActivity(JobEditActivity.class, toEdit).setup().get();
        form = edit.getWindow().getDecorView();
        return form;
    }

    ImageView photo(int id) {
        return form.findViewById(id);
    }

    @Test
    public void editsTheJobInPlaceKeepingItsCurrency() throws Exception {
        signIn(null);
        ParseObject job = savedJob(false, "GBP", 2);
        openEditor(job);
        waitUntil("the job's photos", () -> photo(R.id.post_action_photo1).getDrawable() != null
                && photo(R.id.post_action_photo2).getDrawable() != null);
        // An existing job hides the person-or-company choice and labels the button Save.
        assertEquals(View.GONE, form.findViewById(R.id.post_job_as).getVisibility());
        assertEquals(string(R.string.action_save), text(R.id.post_action_publish));
        assertEquals("Mow the lawn", text(R.id.post_description));
        // The stored 40f price is shown as its float text, 40.0.
        assertEquals("40.0", text(R.id.post_action_amount));
        assertEquals(string(R.string.currency_gbp), text(R.id.post_action_change_currency));
        assertEquals(string(R.string.category_20_tutoring), text(R.id.post_category));
        assertEquals(string(R.string.duration_2_week), text(R.id.post_time_duration));
        assertEquals("Gardening", text(R.id.post_required_skills));

        String title = Backend.unique("Hedge trimming ");
        type(R.id.post_title, title);
        click(R.id.post_time_duration);
        choose(0); // as soon as possible
        click(R.id.post_required_skills);
        // Skill choice 20 is appended to the existing skills, giving Gardening, a comma and the
        // category_20_animal text.
        choose(20);
        // Replaces the second photo from the gallery (option 1); the job still has two images
        // afterwards.
        click(R.id.post_action_photo2);
        choose(1);
        // The gallery pick is answered by handing the test image's file URI back as the result.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
        click(R.id.post_action_publish);

        JSONObject saved = awaitJob(title);
        // The same objectId shows the row was updated rather than a new job created; duration 0 is
        // the as-soon-as-possible choice.
        assertEquals(job.getObjectId(), saved.getString("objectId"));
        assertEquals("GBP", saved.getString("currency"));
        assertEquals(0, saved.getLong("duration"));
        assertEquals(40, saved.getDouble("price"), 0);
        assertEquals("Gardening, " + string(R.string.category_20_animal), saved.getString("skills"));
        assertEquals(lat, saved.getJSONObject("geo").getDouble("latitude"), 1e-6);
        assertEquals(2, saved.getJSONArray("images").length());
        waitUntil("the editor closing", () -> edit.isFinishing());
    }

    @Test
    public void failedSavesShowAnErrorAndLetUserSaveAgain() throws Exception {
        signIn(null);
        ParseObject job = savedJob(false, "EUR", 1);
        openEditor(job);
        waitUntil("the job's photo", () -> photo(R.id.post_action_photo1).getDrawable() != null);
        View publish = form.findViewById(R.id.post_action_publish);

        // Deleting the row on the server leaves the editor holding an id that no longer exists.
        Backend.request("DELETE", "/parse/classes/Jobs/" + job.getObjectId(), null, null); // the job's save fails
        click(R.id.post_action_publish);
        waitUntil("the error", () -> string(R.string.common_error).equals(alert()));
        // After the error the Save button is enabled again, so the user can retry.
        assertTrue(publish.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        endSession(); // the photo upload fails
        click(R.id.post_action_publish);
        waitUntil("the error", () -> string(R.string.common_error).equals(alert()));
        assertTrue(publish.isEnabled());
        // No progress dialog may still be open once the second failure is reported.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void editsACompanyJobInChinaMovingItsLocation() throws Exception {
        signIn(null);
        // With the country set to CN the editor shows the AMap fragment, and the RMB currency is
        // kept on save.
        setCountry("CN");
        ParseObject job = savedJob(true, "RMB", 1); // no logo: the cover is its photo
        openEditor(job);
        waitUntil("the job's photo", () -> photo(R.id.post_action_photo1).getDrawable() != null);
        // No companyLogo was stored, so the logo slot stays empty.
        assertNull(photo(R.id.post_company_logo).getDrawable());
        assertEquals("Green Ltd", text(R.id.post_company_name));
        assertEquals("Gardener", text(R.id.post_company_position));

        // The AMap's tap opens the picker; the address is found through AMap's geocoding; Save moves the job.
        SupportMapFragment map = (SupportMapFragment) edit.getSupportFragmentManager()
                .findFragmentById(R.id.post_action_geo_individual_amap);
        map.getView().performClick();
        Intent toPicker = shadowOf(edit).getNextStartedActivity();
        String place = Backend.unique("路 ");
        // PlaceGeocoder, the shadow installed by @Config, resolves the unique place name to a
        // point 0.02 south and 0.03 east of the base location.
        PlaceGeocoder.PLACES.put(place, new double[] {lat - 0.02, lon + 0.03});
        ActivityController<LocationPickerActivity> picker =
                Robolectric.buildActivity(LocationPickerActivity.class, toPicker).setup();
        // The search arrives as a new ACTION_SEARCH intent on the already running picker.
        picker.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, place));
        AMap pickerMap = ((SupportMapFragment) picker.get().getSupportFragmentManager()
                .findFragmentById(R.id.location_picker_map_amap)).getMap();
        // The check uses exact equality, so it passes once the camera targets the very value put
        // into PLACES.
        waitUntil("the searched place", () -> pickerMap.getCameraPosition().target.latitude == lat - 0.02);
        shadowOf(picker.get()).clickMenuItem(R.id.action_save);
        // Lets the picker's result reach the editor before its map position is checked.
        idle(100);
        assertEquals(lat - 0.02, map.getMap().getCameraPosition().target.latitude, 1e-9);

        click(R.id.post_action_publish);
        // Polls the stored row until its longitude has moved by 0.03, since the save finishes
        // asynchronously.
        waitUntil("the new location", () -> Math.abs(Backend.get("Jobs", job.getObjectId())
                .optJSONObject("geo").optDouble("longitude") - (lon + 0.03)) < 1e-6);
        JSONObject saved = Backend.get("Jobs", job.getObjectId());
        assertEquals(lat - 0.02, saved.getJSONObject("geo").getDouble("latitude"), 1e-6);
        assertEquals("RMB", saved.getString("currency"));
        assertTrue(saved.getBoolean("isCompanyJob"));
        assertFalse(saved.has("companyLogo"));
        // Without a logo the cover photo is the job's single image, so both URLs match.
        assertEquals(1, saved.getJSONArray("images").length());
        assertEquals(saved.getJSONArray("images").getJSONObject(0).getString("url"),
                saved.getJSONObject("coverPhoto").getString("url"));
    }
}
