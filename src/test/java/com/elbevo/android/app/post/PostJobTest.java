/*
 * Drives the Post tab end to end against a live backend: each test signs in or stays a guest,
 * fills the post form through the inherited helpers, and checks the Jobs row that awaitJob finds
 * by its unique title. Photos come from the camera, the gallery or the stock photo screens, whose
 * activities the tests build by hand from the intents the form starts, answering results through
 * Robolectric shadows. Other cases cover required fields, banned and flagged keywords from the
 * server config, a refused upload, the login prompt for guests, and the Home feed the app returns
 * to, which feedTitles reads.
 */
package com.elbevo.android.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elbevo.android.Backend;
import com.elbevo.android.R;
import com.elbevo.android.app.home.HomeFragment;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.profile.LoginRegisterActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class PostJobTest extends PostTestBase {

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void postAsPersonWithPhotosAndPickedLocation() throws Exception {
        // The signed-in user's row; its objectId must become the job's userId.
        JSONObject me = signIn(null);
        openPostForm(R.id.post_as_person);
        String title = Backend.unique("Maths help ");
        type(R.id.post_title, title);
        type(R.id.post_description, "Two hours of maths help");

        // The camera writes into the MediaStore row the app made; the gallery hands a file over.
        click(R.id.post_action_photo1);
        choose(0);
        // Camera option 0 starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI; registering the
        // test image's bytes under that URI lets the app read a picture back from it, so the
        // result needs no data intent.
        ShadowActivity.IntentForResult shot = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(output, new FileInputStream(imageFile()));
        shadowOf(app).receiveResult(shot.intent, Activity.RESULT_OK, null);
        click(R.id.post_action_photo2);
        choose(1);
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
        assertNotNull(((ImageView) form.findViewById(R.id.post_action_photo1)).getDrawable());
        assertNotNull(((ImageView) form.findViewById(R.id.post_action_photo2)).getDrawable());

        click(R.id.post_category);
        choose(2); // Tutoring
        click(R.id.post_time_duration);
        // Duration option 1 opens a list of lengths whose entry 7 is one week: 7 * 24 * 3600 =
        // 604,800 seconds, as asserted after publishing.
        choose(1); // a duration ...
        choose(7); // ... of 1 week
        type(R.id.post_action_amount, "12.5");
        click(R.id.post_action_change_currency);
        choose(2); // NOK
        click(R.id.post_required_skills);
        // Skill choice 11 fills the field with the category_20_computer text.
        choose(11);
        assertEquals(string(R.string.category_20_computer), text(R.id.post_required_skills));

        // A tap on the map opens the picker at the job's place; a searched address, saved, moves it.
        SupportMapFragment map = (SupportMapFragment) app.getSupportFragmentManager()
                .findFragmentById(R.id.post_action_geo_individual);
        map.getView().performClick();
        Intent toPicker = shadowOf(app).getNextStartedActivity();
        // create() alone stops the picker before start and resume, so its map is not ready; Save
        // must still finish it.
        LocationPickerActivity early = Robolectric.buildActivity(LocationPickerActivity.class, toPicker).create().get();
        shadowOf(early).clickMenuItem(R.id.action_save); // before its map is ready
        assertTrue(early.isFinishing());
        String place = Backend.unique("Street ");
        PlaceGeocoder.PLACES.put(place, new double[] {lat + 0.01, lon + 0.01});
        ActivityController<LocationPickerActivity> picker =
                Robolectric.buildActivity(LocationPickerActivity.class, toPicker).setup();
        // After setup() the pause gives the second picker its map before the search comes in.
        idle(100);
        picker.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, place));
        GoogleMap pickerMap = googleMap(picker.get().getSupportFragmentManager().findFragmentById(R.id.location_picker_map));
        // Exact equality passes once the camera targets the very value put into PLACES.
        waitUntil("the searched place", () -> pickerMap.getCameraPosition().target.latitude == lat + 0.01);
        shadowOf(picker.get()).clickMenuItem(R.id.action_save);
        assertTrue(picker.get().isFinishing());

        click(R.id.post_action_publish);
        JSONObject job = awaitJob(title);
        assertEquals("Two hours of maths help", job.getString("description"));
        assertEquals(12.5, job.getDouble("price"), 1e-9);
        assertEquals(7 * 24 * 3600, job.getLong("duration"));
        // Tutoring, choice 2, is stored as category 203.
        assertEquals(203, job.getInt("category"));
        assertEquals("NOK", job.getString("currency"));
        assertEquals(string(R.string.category_20_computer), job.getString("skills"));
        assertEquals(me.getString("objectId"), job.getString("userId"));
        // No flagged keyword is present, so isFlagged is false; a personal post has no
        // isCompanyJob field at all.
        assertFalse(job.getBoolean("isFlagged"));
        assertFalse(job.has("isCompanyJob"));
        assertEquals(lat + 0.01, job.getJSONObject("geo").getDouble("latitude"), 1e-6);
        assertEquals(lon + 0.01, job.getJSONObject("geo").getDouble("longitude"), 1e-6);
        assertEquals(2, job.getJSONArray("images").length());

        // The app goes Home, where the feed (nearest first) shows the new job.
        waitUntil("the job in the Home feed", () -> feedTitles().contains(title));
        waitUntil("the post-as choice again", () -> form.findViewById(R.id.post_job_as).getVisibility() == View.VISIBLE);
        assertEquals("", text(R.id.post_title));
    }

    @Test
    public void postAsCompanyWithLogoStockPhotoAndDate() throws Exception {
        signIn(null);
        openPostForm(R.id.post_as_company);
        String title = Backend.unique("Tutor wanted ");
        type(R.id.post_title, title);
        type(R.id.post_description, "Weekly lessons");
        type(R.id.post_company_name, "Acme School");
        type(R.id.post_company_position, "Tutor");
        // The logo pick takes the test image; as the last assertion checks, the logo's file also
        // becomes the cover photo.
        click(R.id.post_company_logo);
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));

        // Stock photos: category list, then its photo grid, then the preview, whose Select fills the slot.
        click(R.id.post_action_photo2);
        // Photo option 2 opens the stock photo category list.
        choose(2);
        ActivityController<MojobGalleryListActivity> list = Robolectric.buildActivity(MojobGalleryListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ListView categories = list.get().findViewById(R.id.gallery_categories);
        // Walks the adapter to the index of the tutoring category key; the key must be in the list
        // for the loop to stop.
        int tutoring = 0;
        while (!"z203-tutoring-teaching".equals(categories.getAdapter().getItem(tutoring))) {
            tutoring++;
        }
        categories.performItemClick(null, tutoring, tutoring);
        ActivityController<MojobGalleryActivity> gallery = Robolectric.buildActivity(MojobGalleryActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        GridView photos = gallery.get().findViewById(R.id.gallery_photos);
        // Position 1 is the second stock photo, tutoring_2.
        photos.performItemClick(null, 1, 1);
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(gallery.get()).getNextStartedActivity()).setup();
        ImageView preview = viewer.get().findViewById(R.id.gallery_image_viewer);
        assertEquals(R.drawable.tutoring_2, shadowOf(preview.getDrawable()).getCreatedFromResId());
        // Select finishes the viewer, the grid and the list, and puts the drawable into slot 2.
        shadowOf(viewer.get()).clickMenuItem(R.id.action_select);
        idle(100);
        assertTrue(viewer.get().isFinishing() && gallery.get().isFinishing() && list.get().isFinishing());
        ImageView slot = form.findViewById(R.id.post_action_photo2);
        assertEquals(R.drawable.tutoring_2, shadowOf(slot.getDrawable()).getCreatedFromResId());

        click(R.id.post_category);
        choose(2);
        // Robolectric's framework clock starts at midnight; the picker's minimum date is the real now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        click(R.id.post_time_duration);
        choose(2); // a date
        DatePickerDialog datePicker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The chosen day is 15 January of next year, which is later than any moment of the current
        // year and so past the picker's minimum.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, 1);
        day.set(Calendar.MONTH, Calendar.JANUARY);
        day.set(Calendar.DAY_OF_MONTH, 15);
        datePicker.updateDate(day.get(Calendar.YEAR), Calendar.JANUARY, 15);
        press(DialogInterface.BUTTON_POSITIVE);
        // The field shows the date as year/month/day with a zero-padded month and day.
        assertEquals(day.get(Calendar.YEAR) + "/01/15", text(R.id.post_time_duration));
        type(R.id.post_action_amount, "30");
        // Resetting after typing 30 makes the price negotiable, stored as 0, while the currency
        // stays the default USD.
        click(R.id.post_action_reset_price); // negotiable

        click(R.id.post_action_publish);
        JSONObject job = awaitJob(title);
        assertTrue(job.getBoolean("isCompanyJob"));
        assertEquals("Acme School", job.getString("companyName"));
        assertEquals("Tutor", job.getString("position"));
        assertEquals(0, job.getDouble("price"), 0);
        assertEquals("USD", job.getString("currency"));
        // A date is stored as epoch seconds of the chosen day, within 5 seconds of the test's
        // Calendar value.
        assertEquals(day.getTimeInMillis() / 1000, job.getLong("duration"), 5);
        assertEquals(2, job.getJSONArray("images").length());
        // With a logo present, the logo's file is also the cover photo.
        assertEquals(job.getJSONObject("companyLogo").getString("url"), job.getJSONObject("coverPhoto").getString("url"));
    }

    @Test
    public void publishChecksRequiredFieldsAndKeywords() throws Exception {
        String banned = Backend.unique("scam");
        String bannedCjk = Backend.unique("违禁");
        String flagged = Backend.unique("cash");
        // The banned Latin word is configured upper-case, yet the alert later names it lower-case,
        // so matching ignores case.
        Backend.config(Backend.json("banned_keywords", new JSONArray().put(banned.toUpperCase()).put(bannedCjk),
                "flagged_keywords", new JSONArray().put(flagged)));
        signIn(null);
        openPostForm(R.id.post_as_company);
        // The empty temp file therefore yields no bitmap, so the form keeps no logo and the job is
        // saved without companyLogo.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android: no bitmap from a file that is no image
        click(R.id.post_company_logo);
        File notAnImage = File.createTempFile("logo", ".png");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notAnImage)));
        Notify.Action.post(Action.NetWorkConnected); // the app fetches its config again
        // Waits until the fetched config lists this test's CJK keyword, showing the new config has
        // been loaded.
        waitUntil("the config", () -> mojob().getParseConfig() != null
                && String.valueOf(mojob().getParseConfig().getList("banned_keywords")).contains(bannedCjk));

        // Title, description, time, category, company name and position are required, in that order.
        String title = Backend.unique("Shop help ");
        // Each step fills one more required field; the loop publishes before each step, so all six
        // missing-field states give the mail_empty alert, and after the last step every required
        // field is set.
        Runnable[] fillIn = {
                () -> type(R.id.post_title, title + " " + banned),
                () -> type(R.id.post_description, "Shelves"),
                () -> { click(R.id.post_time_duration); choose(1); choose(0); }, // to be decided
                () -> { click(R.id.post_category); choose(21); },
                () -> type(R.id.post_company_name, "Corner Shop"),
                () -> type(R.id.post_company_position, "Helper"),
        };
        for (Runnable step : fillIn) {
            click(R.id.post_action_publish);
            assertEquals(string(R.string.mail_empty), alert());
            // The alert is dismissed and the button checked as enabled before the next try.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertTrue(form.findViewById(R.id.post_action_publish).isEnabled());
            step.run();
        }

        // A banned word stops the post: as a whole word (any case), or anywhere in Chinese text.
        click(R.id.post_action_publish);
        // The title holds the banned word as a separate word, so the post is refused and the alert
        // names the word in lower case.
        assertEquals(string(R.string.job_contains_banned_word, banned.toLowerCase()), alert());
        type(R.id.post_title, title);
        // Chinese text has no spaces, so the CJK word must be found inside a longer run of
        // characters.
        type(R.id.post_description, "这是" + bannedCjk + "工作");
        click(R.id.post_action_publish);
        assertEquals(string(R.string.job_contains_banned_word, bannedCjk), alert());

        // A flagged word only marks the job; part of a word is no match.
        type(R.id.post_description, "Paid in " + flagged + " weekly, no " + banned + "mers");
        // The banned Latin word appears only as the start of a longer word, so it does not match;
        // the flagged word does, and the job is saved but marked flagged.
        click(R.id.post_action_publish);
        JSONObject job = awaitJob(title);
        assertTrue(job.getBoolean("isFlagged"));
        // Duration choices 1 then 0 give TIME_DURATION_TBD; category choice 21 gives 222, just as
        // choice 2 gave 203.
        assertEquals(PostFragment.TIME_DURATION_TBD, job.getLong("duration"));
        assertEquals(222, job.getInt("category"));
        assertFalse(job.has("companyLogo"));
    }

    @Test
    public void failedUploadLetsUserPublishAgain() throws Exception {
        signIn(null);
        openPostForm(R.id.post_as_person);
        type(R.id.post_title, Backend.unique("Dog walk "));
        type(R.id.post_description, "Twice a day");
        click(R.id.post_category);
        choose(2);
        click(R.id.post_time_duration);
        choose(0);
        endSession(); // the photo upload is refused
        click(R.id.post_action_publish);
        waitUntil("the error", () -> string(R.string.common_error).equals(alert()));
        // Publish stays enabled after the refused upload, so the user can try again.
        assertTrue(form.findViewById(R.id.post_action_publish).isEnabled());
    }

    @Test
    public void guestIsAskedToLogInFirst() {
        openPostForm(R.id.post_as_person);
        String title = Backend.unique("Guest job ");
        type(R.id.post_title, title);
        click(R.id.post_action_publish);
        // A guest gets the login alert; its positive button opens LoginRegisterActivity, and no
        // job with the title is stored.
        assertEquals(string(R.string.alert_requires_login), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, Backend.query("Jobs", Backend.json("title", title)).length());
    }

    String feedTitles() {
        // Looks the Home fragment up by its class-name tag; until that fragment has a view the
        // adapter stays null and the result is empty.
        HomeFragment home = (HomeFragment) app.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        ListAdapter adapter = home.getView() == null ? null
                : ((PullToRefreshListView) home.getView().findViewById(R.id.job_feed)).getRefreshableView().getAdapter();
        StringBuilder titles = new StringBuilder();
        // Only MojobData rows are listed, each title ending in a newline, so contains(title) finds
        // a job in the feed.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MojobData) {
                titles.append(((MojobData) adapter.getItem(i)).getTitle()).append('\n');
            }
        }
        return titles.toString();
    }
}
