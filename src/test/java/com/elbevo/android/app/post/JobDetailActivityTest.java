/*
 * Drives the job detail screen and the screens it leads to under Robolectric against the local
 * backend. Helpers seed users, files and jobs through Backend, sign in with a session token, and
 * open each next screen from the intent a click records. Tests check which actions show to a
 * signed-out user, a visitor or the owner, and what each action writes or starts. dialog waits for
 * the newest showing alert that is not a ProgressDialog, so confirm and choose act on the prompt
 * rather than on a spinner. Reminder tests hand a push intent straight to the app's push receiver
 * and build the AlertActivity it starts.
 */
package com.elbevo.android.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.Backend;
import com.elbevo.android.MojobApplication;
import com.elbevo.android.MojobPushBroadcastReceiver;
import com.elbevo.android.R;
import com.elbevo.android.app.AlertActivity;
import com.elbevo.android.app.chat.ChatIntentData;
import com.elbevo.android.app.chat.MessagingActivity;
import com.elbevo.android.app.home.AsyncIpGeoDecodeTask;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.home.RateUserActivity;
import com.elbevo.android.app.profile.OthersProfileActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.facebook.LocalFacebook;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.sina.weibo.sdk.LocalWeibo;
import com.tencent.mm.sdk.LocalWeChat;
import com.tencent.tauth.LocalQQ;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Job detail and its actions, rating the worker (RateUserActivity) and job reminders (AlertActivity). */
public class JobDetailActivityTest extends AppTestBase {

    /**
     * Shared by every job helper call, so each job lands at its own random spot.
     */
    static final Random RANDOM = new Random();

    /** A signed-up user: objectId and sessionToken. */
    static JSONObject user(String first) {
        // The returned JSON carries the objectId and sessionToken that pointers and signIn read
        // later.
        return Backend.signUp(Backend.unique("detail") + "@example.com", "secret1", first, "Tester");
    }

    static JSONObject file() {
        // Uploads a tiny body under a .jpg name to get a stored file name and url, then wraps them
        // in the __type File form that job and user fields take.
        JSONObject f = Backend.request("POST", "/parse/files/photo.jpg", Backend.json("x", 1), null);
        return Backend.json("__type", "File", "name", f.optString("name"), "url", f.optString("url"));
    }

    /** A job of the owner far off at a random place; more keys as pairs. */
    static String job(JSONObject owner, Object... more) throws Exception {
        // The place falls between latitude -60 and -50 and longitude -170 and -160. A duration of
        // 86400 seconds is what the detail shows as 1 day.
        JSONObject fields = Backend.json("title", Backend.unique("Job "), "description", "Walk my dog",
                "price", 25, "currency", "EUR", "duration", 86400, "category", 201, "skills", "",
                "userId", owner.getString("objectId"),
                "geo", Backend.geo(-60 + RANDOM.nextDouble() * 10, -170 + RANDOM.nextDouble() * 10));
        // more is read as key, value pairs that add or override fields; for example, ("assignTo",
        // pointer, "isCompleted", true) sets two fields. An odd count makes more[i + 1] throw on
        // the last key.
        for (int i = 0; i < more.length; i += 2) {
            fields.put((String) more[i], more[i + 1]);
        }
        return Backend.create("Jobs", fields).getString("objectId");
    }

    static JSONObject assignedTo(JSONObject worker) throws Exception {
        // A _User pointer to the worker, the form that the assignTo field and Rating.user take.
        return Backend.pointer("_User", worker.getString("objectId"));
    }

    static void signIn(JSONObject user) throws Exception {
        // Becomes the user by session token, so the screens opened afterwards act as that user.
        ParseUser.become(user.getString("sessionToken"));
    }

    static JobDetailActivity open(String jobId) {
        Intent intent = new Intent().putExtra(JobDetailActivity.INENT_KEY_JOB_ID, jobId);
        JobDetailActivity activity = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        // The name field shows the poster's name, which is filled only after the job and its owner
        // have loaded, so tests read a complete screen.
        waitUntil("the job shown", () -> text(activity, R.id.job_detail_name).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        // isShown is false when the view or any ancestor is not visible, so views inside a hidden
        // group count as not shown.
        return activity.findViewById(id).isShown();
    }

    static Intent started(Activity activity, Class<?> screen) {
        // Takes and removes the next recorded intent, and fails if that intent targets a different
        // screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The newest dialog that is not the loading spinner, once it shows. */
    static AlertDialog dialog() {
        // ProgressDialog extends AlertDialog, so without the instanceof check a loading spinner
        // could be returned instead of the prompt.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        // Clicks the positive button of the current prompt, then idles briefly so the click's
        // posted work runs.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    static JSONObject job(String id) {
        return Backend.get("Jobs", id);
    }

    static JSONObject rating(JSONObject user) {
        // The first Rating row whose user points at the given user; optJSONObject(0) gives null on
        // an empty result, which the waits test for.
        return Backend.query("Rating", Backend.json("user",
                Backend.pointer("_User", user.optString("objectId")))).optJSONObject(0);
    }

    /**
     * Signed out, the detail shows the job's fields and poster but no actions. The map shows one
     * marker at the job's latitude and opens the location picker with its mode extra false. The
     * photo count opens a pager of 2, and the poster's name leads to the profile and its full-size
     * photo.
     */
    @Test
    public void showsJobWithPhotosMapAndPoster() throws Exception {
        JSONObject owner = user("Olga");
        JSONObject thumb = file();
        // The thumbnail is set on the user with a PUT, so the profile photo has a url to pass on.
        Backend.request("PUT", "/parse/users/" + owner.getString("objectId"), Backend.json("thumbnailPhoto", thumb), null);
        // The cover is separate from images, and only the two images count toward the 2 photos
        // label.
        String jobId = job(owner, "coverPhoto", file(), "images", new JSONArray().put(file()).put(file()));
        JobDetailActivity activity = open(jobId);

        assertEquals(job(jobId).getString("title"), text(activity, R.id.job_detail_title));
        assertEquals("Walk my dog", text(activity, R.id.job_detail_description));
        assertTrue(text(activity, R.id.job_detail_price).contains("25"));
        assertTrue(text(activity, R.id.job_detail_time).endsWith("1 day"));
        assertTrue(text(activity, R.id.job_detail_category).endsWith("Campus tasks"));
        assertEquals("Olga Tester", text(activity, R.id.job_detail_name));
        assertEquals("2 photos", text(activity, R.id.job_detail_photos));
        // signed out: no actions on the job
        assertFalse(shown(activity, R.id.job_detail_action_chat));
        assertFalse(shown(activity, R.id.job_detail_action_report));
        assertFalse(shown(activity, R.id.job_detail_edit_group));

        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.job_detail_map);
        GoogleMap[] google = new GoogleMap[1];
        // getMapAsync hands the map over in a callback, so the array carries it out to the wait.
        map.getMapAsync(m -> google[0] = m);
        waitUntil("the marker", () -> google[0] != null && google[0].getMarkers().size() == 1);
        assertEquals(job(jobId).getJSONObject("geo").getDouble("latitude"),
                google[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        map.getView().performClick();
        // The default passed here is true, so a false result means the detail put false into the
        // intent.
        assertFalse(started(activity, LocationPickerActivity.class).getBooleanExtra("LocationPicker.Intent_MODE", true));

        activity.findViewById(R.id.job_detail_photos).performClick();
        PagerImageViewerActivity photos = Robolectric.buildActivity(PagerImageViewerActivity.class,
                started(activity, PagerImageViewerActivity.class)).setup().get();
        assertEquals(2, ((ViewPager) photos.findViewById(R.id.photo_pager)).getAdapter().getCount());

        activity.findViewById(R.id.job_detail_name).performClick();
        Intent toProfile = started(activity, OthersProfileActivity.class);
        assertEquals(owner.getString("objectId"), toProfile.getStringExtra(OthersProfileActivity.INENT_KEY_USER_ID));
        OthersProfileActivity profile = Robolectric.buildActivity(OthersProfileActivity.class, toProfile).setup().get();
        // what the profile pager posts once it settles (Robolectric runs no scroll frames)
        Notify.Action.post(Action.RefreshMeProfile);
        // A non-null tag marks that the profile photo is bound, so the click then passes the
        // thumbnail url on.
        waitUntil("the poster's photo", () -> profile.findViewById(R.id.profile_photo).getTag() != null);
        profile.findViewById(R.id.profile_photo).performClick();
        ProfileImageViewerActivity photo = Robolectric.buildActivity(ProfileImageViewerActivity.class,
                started(profile, ProfileImageViewerActivity.class)).setup().get();
        assertEquals(thumb.getString("url"), photo.getIntent().getStringExtra(ProfileImageViewerActivity.INENT_KEY_PHOTO_ID));
    }

    /**
     * A signed-in visitor gets the chat action. The started MessagingActivity receives a JSON chat
     * payload naming the job, the owner and the visitor, with full names.
     */
    @Test
    public void signedInUserChatsWithOwner() throws Exception {
        JSONObject owner = user("Olga");
        JSONObject me = user("Ivan");
        String jobId = job(owner);
        signIn(me);
        JobDetailActivity activity = open(jobId);
        assertFalse(shown(activity, R.id.job_detail_edit_group));

        activity.findViewById(R.id.job_detail_action_chat).performClick();
        ChatIntentData chat = JSONParser.parse(started(activity, MessagingActivity.class)
                .getStringExtra(MessagingActivity.INENT_KEY_CHAT), ChatIntentData.class);
        assertEquals(jobId, chat.getJobId());
        assertEquals(owner.getString("objectId"), chat.getOwnerId());
        assertEquals("Olga Tester", chat.getOwnerName());
        assertEquals(me.getString("objectId"), chat.getApplicantId());
        assertEquals("Ivan Tester", chat.getApplicantName());
    }

    /**
     * Reporting writes one Report row that points at the job and at the reporting user.
     */
    @Test
    public void signedInUserReportsJob() throws Exception {
        JSONObject me = user("Ivan");
        String jobId = job(user("Olga"));
        signIn(me);
        JobDetailActivity activity = open(jobId);

        activity.findViewById(R.id.job_detail_action_report).performClick();
        JSONObject where = Backend.json("job", Backend.pointer("Jobs", jobId));
        waitUntil("the report", () -> Backend.query("Report", where).length() == 1);
        assertEquals(me.getString("objectId"),
                Backend.query("Report", where).getJSONObject(0).getJSONObject("user").getString("objectId"));
    }

    /**
     * The owner sees delete but no chat action. Edit hands the job to JobEditActivity as MojobData
     * JSON and closes the detail.
     */
    @Test
    public void ownerEditsJob() throws Exception {
        JSONObject owner = user("Olga");
        String jobId = job(owner);
        signIn(owner);
        JobDetailActivity activity = open(jobId);
        assertFalse(shown(activity, R.id.job_detail_action_chat));
        assertTrue(shown(activity, R.id.job_detail_action_delete));

        activity.findViewById(R.id.job_edit).performClick();
        assertEquals(jobId, JSONParser.parse(started(activity, JobEditActivity.class)
                .getStringExtra(JobEditActivity.INTENT_KEY_DATA), MojobData.class).getJobId());
        assertTrue(activity.isFinishing());
    }

    /** Stands for the job feeds, which drop a deleted job. */
    public static class Feed {
        /**
         * Job ids in the order their delete events arrive.
         */
        final List<String> deleted = new ArrayList<>();

        /**
         * Called through the Notify.Data registration in ownerDeletesJob, which reads the first
         * recorded id.
         */
        public void onEventMainThread(JobDeletePayload payload) {
            deleted.add(payload.getJobId());
        }
    }

    /**
     * After the confirmation, the job id reaches the feed and the detail closes at once, while the
     * backend row disappears later; that's why the row check waits.
     */
    @Test
    public void ownerDeletesJob() throws Exception {
        JSONObject owner = user("Olga");
        String jobId = job(owner);
        signIn(owner);
        JobDetailActivity activity = open(jobId);
        Feed feed = new Feed();
        Notify.Data.register(feed);

        activity.findViewById(R.id.job_detail_action_delete).performClick();
        confirm();
        assertEquals(jobId, feed.deleted.get(0));
        assertTrue(activity.isFinishing());
        waitUntil("the job deleted", () -> Backend.query("Jobs", Backend.json("objectId", jobId)).length() == 0);
    }

    /**
     * A job deleted while its detail is open makes the done save fail, so the screen shows the
     * common error and stays open. A live job then gets isCompleted and completedDate, and its
     * detail closes.
     */
    @Test
    public void ownerMarksUnassignedJobDone() throws Exception {
        JSONObject owner = user("Olga");
        String jobId = job(owner);
        signIn(owner);
        String gone = job(owner);
        JobDetailActivity stale = open(gone);
        stale.findViewById(R.id.job_mark_done).performClick();
        // Waiting for the prompt first means the job is deleted after the screen loaded it and
        // before the positive button is clicked.
        dialog();
        Backend.request("DELETE", "/parse/classes/Jobs/" + gone, null, null); // its save fails
        confirm();
        AlertDialog error = dialog();
        assertEquals(stale.getString(R.string.common_error), shadowOf(error).getMessage().toString());
        assertFalse(stale.isFinishing());
        // Dismissing the error keeps the next wait from taking it as the newest dialog.
        error.dismiss();
        JobDetailActivity activity = open(jobId);

        activity.findViewById(R.id.job_mark_done).performClick();
        confirm();
        waitUntil("the job completed", () -> job(jobId).optBoolean("isCompleted"));
        assertTrue(job(jobId).has("completedDate"));
        waitUntil("the detail closed", activity::isFinishing);
    }

    /**
     * With a worker assigned, mark done replaces edit and delete and leads to the rating screen.
     * An unhappy rating with a comment is saved on the job and creates a Rating row of 1 negative
     * out of 1.
     */
    @Test
    public void ownerMarksAssignedJobDoneAndRatesWorker() throws Exception {
        JSONObject owner = user("Olga");
        JSONObject worker = user("Walt");
        String jobId = job(owner, "assignTo", assignedTo(worker));
        signIn(owner);
        JobDetailActivity activity = open(jobId);
        assertTrue(shown(activity, R.id.job_mark_done));
        assertFalse(shown(activity, R.id.job_edit));
        assertFalse(shown(activity, R.id.job_detail_action_delete));

        activity.findViewById(R.id.job_mark_done).performClick();
        // peek leaves the intent in place, so started can still take it below.
        waitUntil("the rating screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        RateUserActivity rate = Robolectric.buildActivity(RateUserActivity.class,
                started(activity, RateUserActivity.class)).setup().get();
        assertTrue(text(rate, R.id.rate_happy_with).contains("Walt Tester"));
        rate.findViewById(R.id.rate_unhappy).performClick();
        ((EditText) rate.findViewById(R.id.rate_comment)).setText("Came late");
        rate.findViewById(R.id.rate_now).performClick();

        waitUntil("the job rated", () -> job(jobId).optBoolean("hasRate") && job(jobId).optBoolean("isCompleted"));
        assertFalse(job(jobId).getBoolean("isPositive"));
        assertEquals("Came late", job(jobId).getString("feedbackComment"));
        waitUntil("the worker's rating", () -> rating(worker) != null);
        assertEquals(1, rating(worker).getInt("negativeCount"));
        assertEquals(1, rating(worker).getInt("feedbackCount"));
        // Rating closes both the rating screen and the detail beneath it.
        waitUntil("both screens closed", () -> rate.isFinishing() && activity.isFinishing());
    }

    /**
     * Starting from a Rating of 0 positive, 1 negative and 1 feedback, a happy rating makes it 1,
     * 1, 2. Rate later then completes the second job without rating it, so the feedback count
     * stays at 2.
     */
    @Test
    public void ratingsAddUpAndRateLaterOnlyCompletes() throws Exception {
        JSONObject owner = user("Olga");
        JSONObject worker = user("Walt");
        Backend.create("Rating", Backend.json("user", assignedTo(worker), "positiveCount", 0,
                "negativeCount", 1, "feedbackCount", 1));
        String happy = job(owner, "assignTo", assignedTo(worker));
        String later = job(owner, "assignTo", assignedTo(worker));
        signIn(owner);

        // Clicking rate now without choosing unhappy gives a positive rating, as the isPositive
        // check shows.
        rate(happy).findViewById(R.id.rate_now).performClick();
        waitUntil("the job rated", () -> job(happy).optBoolean("hasRate") && job(happy).optBoolean("isCompleted"));
        assertTrue(job(happy).getBoolean("isPositive"));
        waitUntil("the rating counted", () -> rating(worker).optInt("feedbackCount") == 2);
        assertEquals(1, rating(worker).getInt("positiveCount"));
        assertEquals(1, rating(worker).getInt("negativeCount"));

        RateUserActivity rate = rate(later);
        rate.findViewById(R.id.rate_later).performClick();
        waitUntil("the job completed", () -> job(later).optBoolean("isCompleted"));
        assertFalse(job(later).optBoolean("hasRate"));
        assertEquals(2, rating(worker).getInt("feedbackCount"));
        waitUntil("the rating screen closed", rate::isFinishing);
    }

    /**
     * Builds the rating screen straight from a JSON payload holding the job id and the worker's
     * name.
     */
    static RateUserActivity rate(String jobId) {
        Intent intent = new Intent().putExtra(RateUserActivity.INENT_KEY_DATA,
                "{\"jobId\":\"" + jobId + "\",\"assignToUserName\":\"Walt Tester\"}");
        return Robolectric.buildActivity(RateUserActivity.class, intent).setup().get();
    }

    @Test
    public void completedJobHasNoMarkDone() throws Exception {
        JSONObject owner = user("Olga");
        String jobId = job(owner, "assignTo", assignedTo(user("Walt")), "isCompleted", true);
        signIn(owner);
        JobDetailActivity activity = open(jobId);
        assertTrue(shown(activity, R.id.job_detail_edit_group));
        assertFalse(shown(activity, R.id.job_mark_done));
    }

    /**
     * A completed, rated job shows on the worker's profile. Its feedback opens the rating screen
     * read-only, with the comment shown, unhappy pressed and no rate button.
     */
    @Test
    public void workersProfileShowsFeedbackGiven() throws Exception {
        JSONObject worker = user("Walt");
        job(user("Olga"), "assignTo", assignedTo(worker), "isCompleted", true, "hasRate", true,
                "isPositive", false, "feedbackComment", "Came late");
        Intent intent = new Intent().putExtra(OthersProfileActivity.INENT_KEY_USER_ID, worker.getString("objectId"));
        OthersProfileActivity profile = Robolectric.buildActivity(OthersProfileActivity.class, intent).setup().get();
        // findViewById returns null until the completed-job row is inflated, so the wait is on its
        // presence.
        waitUntil("the completed job", () -> profile.findViewById(R.id.job_feedback) != null);

        profile.findViewById(R.id.job_feedback).performClick();
        RateUserActivity feedback = Robolectric.buildActivity(RateUserActivity.class,
                started(profile, RateUserActivity.class)).setup().get();
        assertEquals("Came late", text(feedback, R.id.rate_comment));
        assertFalse(feedback.findViewById(R.id.rate_comment).isEnabled());
        assertTrue(feedback.findViewById(R.id.rate_unhappy).isPressed());
        assertFalse(shown(feedback, R.id.rate_now));
    }

    /**
     * By default the share action records one share on the local stub, with the title, the site
     * link and the cover url. Once a CN country result is posted, a new detail uses the AMap
     * fragment, and its three share actions each record one share on the other stubs while the
     * first stub's count stays 1.
     */
    @Test
    public void sharesJob() throws Exception {
        // The stubs are cleared first, so the counts below cover this test alone.
        LocalFacebook.clear();
        LocalWeChat.clear();
        LocalWeibo.clear();
        LocalQQ.clear();
        JSONObject cover = file();
        String jobId = job(user("Olga"), "coverPhoto", cover);
        JobDetailActivity activity = open(jobId);
        activity.findViewById(R.id.job_detail_action_facebook).performClick();
        assertEquals(1, LocalFacebook.shares().size());
        assertTrue(LocalFacebook.shares().get(0).containsValue(text(activity, R.id.job_detail_title)));
        assertEquals(activity.getString(R.string.mojob_website), LocalFacebook.shares().get(0).get("link"));
        assertEquals(cover.getString("url"), LocalFacebook.shares().get(0).get("picture"));

        // in China: WeChat, Weibo and QQ
        MojobApplication app = (MojobApplication) RuntimeEnvironment.getApplication();
        // Waits until the app has a location from its IP lookup before posting the country result.
        waitUntil("the IP lookup", () -> app.getMyLocation().getLatitude() != 0);
        Notify.Data.post(JSONParser.parse("{\"status\":\"success\",\"countryCode\":\"CN\"}",
                AsyncIpGeoDecodeTask.IPGeoLocation.class));
        JobDetailActivity zh = open(jobId);
        // The new detail shows the job marker on the AMap fragment instead of the Google map.
        assertEquals(1, ((com.amap.api.maps2d.SupportMapFragment) zh.getSupportFragmentManager()
                .findFragmentById(R.id.job_detail_map_amap)).getMap().getMarkers().size());
        zh.findViewById(R.id.job_detail_action_facebook).performClick();
        zh.findViewById(R.id.job_detail_action_twitter).performClick();
        zh.findViewById(R.id.job_detail_action_whatsapp).performClick();
        assertEquals(1, LocalWeChat.sent().size());
        assertEquals(1, LocalWeibo.shares().size());
        assertEquals(1, LocalQQ.shares().size());
        assertEquals(1, LocalFacebook.shares().size());
    }

    /**
     * A launcher activity is registered so the share action has an app to target, and the cover is
     * a real PNG saved with ParseFile. Only the detail whose own cover was cached attaches it as
     * EXTRA_STREAM.
     */
    @Test
    public void sharesWithOtherAppsOnlyThisJobsCover() throws Exception {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(twitter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        apps.addIntentFilterForActivity(twitter, launcher);
        JSONObject owner = user("Olga");
        signIn(owner);
        // Real image bytes, so the downloaded cover gives a nonempty cached file.
        ParseFile cover = new ParseFile("cover.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_icon_96.png")));
        cover.save();
        JobDetailActivity withCover = open(job(owner, "coverPhoto",
                Backend.json("__type", "File", "name", cover.getName(), "url", cover.getUrl())));
        // The cached cover uses a fixed name in the external cache, so the file is still present
        // when the job without a cover shares.
        waitUntil("the cover cached", () -> new File(withCover.getExternalCacheDir(), JobDetailActivity.converPhotoName).length() > 0);

        // Opened after caching, so this share must skip the cached file even though it exists.
        JobDetailActivity noCover = open(job(owner));
        noCover.findViewById(R.id.job_detail_action_twitter).performClick();
        Intent share = shadowOf(noCover).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
        withCover.findViewById(R.id.job_detail_action_twitter).performClick();
        assertTrue(shadowOf(withCover).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));
    }

    /** A reminder push for the job reaches the app's push receiver; it opens AlertActivity. */
    static AlertActivity remind(String jobId) {
        Application app = RuntimeEnvironment.getApplication();
        // Delivered as a Parse push receive intent with JSON data of type JOB_REMINDER; the
        // receiver starts AlertActivity, and the test reads that intent from the application's
        // shadow.
        new MojobPushBroadcastReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"type\":\"JOB_REMINDER\",\"alert\":\"Is it done?\","
                        + "\"jobId\":\"" + jobId + "\",\"jobTitle\":\"Walk\"}"));
        idle(10);
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The prompt's title must include the job title taken from the push.
        assertTrue(((TextView) dialog().findViewById(R.id.job_alert_title)).getText().toString().contains("Walk"));
        return alert;
    }

    /**
     * Clicks a list item of the current dialog by position. In the reminder list, 0 marks done (or
     * rates when assigned), 1 delays and 2 cancels.
     */
    static void choose(int option) {
        shadowOf(dialog()).clickOnItem(option);
        idle(10);
    }

    @Test
    public void reminderMarksJobDone() throws Exception {
        JSONObject owner = user("Olga");
        String jobId = job(owner);
        signIn(owner);
        AlertActivity alert = remind(jobId);
        // Option 0 on an unassigned job asks for confirmation and then completes the job.
        choose(0);
        confirm();
        waitUntil("the job completed", () -> job(jobId).optBoolean("isCompleted"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void reminderDelaysCancelsOrRates() throws Exception {
        JSONObject owner = user("Olga");
        String later = job(owner, "hasPush", true);
        String cancelled = job(owner);
        String assigned = job(owner, "assignTo", assignedTo(user("Walt")));
        signIn(owner);

        AlertActivity alert = remind(later);
        // Option 1 opens a second list, whose first entry moves the reminder one day ahead.
        choose(1);
        choose(0);
        waitUntil("the new reminder time", () -> !job(later).optBoolean("hasPush", true));
        // duration now holds an epoch second about a day ahead, now/1000 + 86400, within 300
        // seconds, and hasPush has dropped to false.
        assertEquals(System.currentTimeMillis() / 1000 + 86400, job(later).getLong("duration"), 300);
        assertTrue(alert.isFinishing());

        alert = remind(cancelled);
        choose(2);
        confirm();
        // Cancelling sets isCancelled but leaves isCompleted false.
        waitUntil("the job cancelled", () -> job(cancelled).optBoolean("isCancelled"));
        assertFalse(job(cancelled).optBoolean("isCompleted"));

        alert = remind(assigned);
        choose(0);
        // On an assigned job, option 0 starts the rating screen without a confirmation, so the
        // test waits on the application's recorded intents.
        waitUntil("the rating screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent rate = started(alert, RateUserActivity.class);
        assertTrue(rate.getStringExtra(RateUserActivity.INENT_KEY_DATA).contains("Walt Tester"));
        assertTrue(alert.isFinishing());
    }
}
