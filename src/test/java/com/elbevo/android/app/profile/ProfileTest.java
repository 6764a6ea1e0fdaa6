/*
 * Tests the profile screens against the backend: the Me tab's header, details and job pages,
 * another user's profile, the settings screens for country, city, bio, skills, email and password,
 * the FAQ list, and logout. Each test seeds users, jobs, ratings or FAQ rows through Backend,
 * signs in with ParseUser.become, builds the activities with Robolectric, and polls with waitUntil
 * until the loaded data shows. The pager's pages are read through page, and rows flattens each
 * list row into its visible texts joined by "|", so expectations are plain strings. Started
 * intents are checked by class and then built with next, and settle gives late backend answers
 * time to land.
 */
package com.elbevo.android.app.profile;

import static com.elbevo.android.Backend.json;
import static com.elbevo.android.Backend.pointer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.ApplicationActivity;
import com.elbevo.android.Backend;
import com.elbevo.android.R;
import com.elbevo.android.app.chat.ChatFragment;
import com.elbevo.android.app.home.RateUserActivity;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.app.post.ProfileImageViewerActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The Me tab, others' profiles, settings, the account edits, FAQ and logout. */
public class ProfileTest extends AppTestBase {

    /**
     * Image bytes decoded from the Base64 text with flags 0; saved as a.png, they serve as the
     * user's thumbnail photo.
     */
    static final byte[] PNG = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADU"
            + "lEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /**
     * Every seeded job shares these fields and a place. Callers replace or add fields with put,
     * which returns the same object so calls chain; e.g. job("Odd", id).put("currency", "xyz").
     */
    static JSONObject job(String title, String posterId) {
        return json("title", title, "userId", posterId, "currency", "usd", "price", 20, "duration", 2,
                "category", 204, "description", "d", "geo", Backend.geo(59.9, 10.7));
    }

    static List<String> texts(View view, List<String> out) {
        // Only visible TextViews count, so hidden labels stay out of row strings. Buttons are
        // TextViews too, which is how "Edit" appears in a row.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a plain view never reaches the cast
        // and the recursion stops at leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The visible texts of each row of the list's adapter, header rows left out. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Positions before getHeaderViewsCount() and the last getFooterViewsCount() positions
        // belong to header and footer views, since ListView wraps its adapter. Each remaining row
        // is built fresh with getView and reduced to a string such as "Bio|Gardener".
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(String.join("|", texts(adapter.getView(i, null, list), new ArrayList<>())));
        }
        return rows;
    }

    static ListView page(ViewPager pager, int index) {
        // Reads fragments straight off ProfileFragmentAdapter, so the fragment at index must
        // already have a view. Index 0 is the details list; other indexes are job feeds whose
        // ListView sits inside a PullToRefreshListView.
        View view = ((ProfileFragmentAdapter) pager.getAdapter()).fragments.get(index).getView();
        return index == 0 ? (ListView) view.findViewById(R.id.user_info_list)
                : ((PullToRefreshListView) view.findViewById(R.id.job_feed)).getRefreshableView();
    }

    static String rating(ViewPager pager) {
        View view = ((ProfileFragmentAdapter) pager.getAdapter()).fragments.get(0).getView();
        // The rating text lives on the details page and starts with the percentage, e.g. "75%" for
        // 3 positive of 4 feedbacks.
        return ((TextView) view.findViewById(R.id.user_rating)).getText().toString();
    }

    static JSONObject signIn(String first) throws Exception {
        // The lowercased first name seeds the email. Every user made here has password pw1 and
        // last name Lee, which the password test and the "Ann Lee" check rely on.
        JSONObject user = Backend.signUp(Backend.unique(first.toLowerCase()) + "@example.com", "pw1", first, "Lee");
        ParseUser.become(user.getString("sessionToken"));
        return user;
    }

    static ViewPager openMeTab(ApplicationActivity app) {
        // Waits for the app to settle, then switches to tab 3, the Me tab. It returns the pager
        // inside the fragment tagged with ProfileFragment's class name.
        idle(300);
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle(200);
        return (ViewPager) app.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName())
                .getView().findViewById(R.id.profile_pager);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails unless the activity just started is of the given type. It then builds that
        // activity from the same intent, so its extras carry over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Ann gets a bio, two skills and a place, a rating of 3 positive out of 4, one open job, and
     * one job of hers that Bob completed with positive feedback. Bob also has a job assigned to
     * her, and there is a job with an unknown currency. The test checks the header, the details
     * and both job pages. Clicks on the photo, an open job and a feedback button must each start
     * the matching screen.
     */
    @Test
    public void meTabShowsOwnPhotoNameDetailsAndJobs() throws Exception {
        JSONObject bob = Backend.signUp(Backend.unique("bob") + "@example.com", "pw", "Bob", "Ray");
        String bobId = bob.getString("objectId");
        JSONObject ann = Backend.signUp(Backend.unique("ann") + "@example.com", "pw", "Ann", "Lee");
        String id = ann.getString("objectId");
        Backend.request("PUT", "/parse/users/" + id, json("bio", "Gardener", "skills", new JSONArray("[204,210]"),
                "country", "NO", "city", "Oslo"), null);
        ParseUser.become(ann.getString("sessionToken"));
        // 3 positive out of feedbackCount 4 gives the 75% the wait below looks for.
        Backend.create("Rating", json("user", pointer("_User", id), "positiveCount", 3, "negativeCount", 1,
                "feedbackCount", 4));
        String fence = Backend.create("Jobs", job("Paint fence", id)).getString("objectId");
        Backend.create("Jobs", job("Walk dog", id).put("isCompleted", true).put("assignTo", pointer("_User", bobId))
                .put("hasRate", true).put("isPositive", true).put("feedbackComment", "Great"));
        Backend.create("Jobs", job("Fix tap", bobId).put("assignTo", pointer("_User", id)));
        // A job with an unknown currency (and no place, so no feed finds it) hides none of the others.
        JSONObject odd = job("Odd", id).put("currency", "xyz").put("assignTo", pointer("_User", id));
        odd.remove("geo");
        Backend.create("Jobs", odd);
        ParseFile photo = new ParseFile("a.png", PNG);
        photo.save();
        ParseUser.getCurrentUser().put("thumbnailPhoto", photo);
        ParseUser.getCurrentUser().save();

        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ViewPager pager = openMeTab(app);
        View header = app.findViewById(R.id.profile_photo).getRootView();
        // The parts load separately, so one wait covers the rating, both completed rows and the
        // photo.
        waitUntil("profile", () -> rating(pager).startsWith("75%") && rows(page(pager, 2)).size() == 2
                && ((ImageView) header.findViewById(R.id.profile_original_photo)).getDrawable() != null);
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("[Bio|Gardener, Skills|Fix it, Home, Location|Oslo, Norway|Edit]",
                rows(page(pager, 0)).toString());
        // The Odd job shows on neither job page; these checks only assert that the other jobs
        // still show.
        List<String> open = rows(page(pager, 1));
        assertTrue(open.toString(), open.size() == 1 && open.get(0).contains("Paint fence"));
        List<String> done = rows(page(pager, 2));
        // Rows come in this order: Bob's job assigned to Ann, awaiting feedback, then Walk dog,
        // whose completion date is left open by ".*".
        assertTrue(done.toString(), done.get(0).matches("Fix tap\\|Assigned to Ann Lee\\|Awaiting feedback"));
        assertTrue(done.toString(), done.get(1).matches("Walk dog\\|Completed by Bob Ray on .*\\|Positive >"));

        header.findViewById(R.id.profile_photo).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the photo's URL under the extra key
        // ProfileImageViewerActivity.Intent_Photo_ID.
        assertEquals(photo.getUrl(), viewer.getStringExtra("ProfileImageViewerActivity.Intent_Photo_ID"));

        ListView posted = page(pager, 1);
        // Position getHeaderViewsCount() is the first data row, Paint fence, whose objectId must
        // reach JobDetailActivity.
        posted.performItemClick(null, posted.getHeaderViewsCount(), 0);
        assertEquals(fence, shadowOf(app).getNextStartedActivity().getStringExtra(JobDetailActivity.INENT_KEY_JOB_ID));
        ListView completed = page(pager, 2);
        // Row header count + 1 is Walk dog, which already has a rating, so its feedback button
        // must open RateUserActivity read-only.
        completed.getAdapter().getView(completed.getHeaderViewsCount() + 1, null, completed)
                .findViewById(R.id.job_feedback).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(RateUserActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("SelectDismissActivity.Intent.READ_ONLY", false));
    }

    /** Leaving the app while the Me tab loads again: the late answers find the fragments gone. */
    @Test
    public void leavingWhileTheMeTabLoadsCrashesNothing() throws Exception {
        // positiveCount 1 out of feedbackCount 1 gives the 100% the wait looks for.
        String id = signIn("Ann").getString("objectId");
        Backend.create("Rating", json("user", pointer("_User", id), "positiveCount", 1, "feedbackCount", 1));
        ParseFile photo = new ParseFile("a.png", PNG);
        photo.save();
        ParseUser.getCurrentUser().put("thumbnailPhoto", photo);
        ParseUser.getCurrentUser().save();
        // Gone before it loads again, right after the name shows (the photo still loading), and
        // right after the details show (the rating still loading).
        for (int round = 0; round < 3; round++) {
            // Each round builds a fresh activity and waits for the whole first load, rating and
            // photo included, before asking for a refresh.
            ActivityController<ApplicationActivity> app = Robolectric.buildActivity(ApplicationActivity.class).setup();
            ViewPager pager = openMeTab(app.get());
            View header = app.get().findViewById(R.id.profile_photo).getRootView();
            TextView name = (TextView) header.findViewById(R.id.profile_name);
            waitUntil("profile", () -> rating(pager).startsWith("100%")
                    && ((ImageView) header.findViewById(R.id.profile_original_photo)).getDrawable() != null);
            // Emptying the name makes the refresh detectable: a length above zero means the name
            // has been set again.
            name.setText(null);
            // The details adapter in use now; a different adapter later means the refreshed
            // details have been shown.
            ListAdapter shown = page(pager, 0).getAdapter();
            Notify.Action.post(Action.RefreshMeProfile);
            // && binds before ||, so round 0 runs no task at all, round 1 runs main-looper tasks
            // until the name is back, and round 2 runs them until the details adapter changes. The
            // short sleep lets background answers arrive between tasks.
            while (round == 1 && name.length() == 0 || round == 2 && page(pager, 0).getAdapter() == shown) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                Thread.sleep(1);
            }
            // The activity is destroyed with answers still pending, and settle lets those answers
            // land on fragments already gone; the test passes as long as nothing throws.
            app.pause().stop().destroy();
            settle();
        }
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest dialog's message whether or not it is still showing, and null only
        // when there is no dialog.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Draws the screen once, as the display does. */
    static boolean frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Draws the whole decor view into a bitmap of its own size. Returning true lets the call
        // sit inside a waitUntil condition chained with &&.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Lets the backend answer for a while, running the main looper meanwhile. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 150 ms sleep followed by idle(100): about 1.5 s of real time for
        // background answers, with the main looper run after each so their callbacks take effect.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(150);
            idle(100);
        }
    }

    /** The Me tab's location row: its edit button opens the settings. */
    static ActivityController<SettingsActivity> openSettings(ApplicationActivity app, ViewPager pager) {
        // The details list has three rows: Bio, Skills and Location. The edit button of row 2,
        // Location, opens SettingsActivity, which is returned as a controller so tests can pause
        // and restart it.
        waitUntil("details", () -> rows(page(pager, 0)).size() == 3);
        ListView details = page(pager, 0);
        details.getAdapter().getView(2, null, details).findViewById(R.id.user_info_edit).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /**
     * Bob's profile must show his bio, the no_skills and no_location texts, and two jobs: the one
     * assigned to Ann and his own, but not the flagged one. A Login action afterwards must not
     * swap in the signed-in user's jobs.
     */
    @Test
    public void othersProfileShowsThatUserWithoutEditAndKeepsItsJobsOnLogin() throws Exception {
        JSONObject bob = Backend.signUp(Backend.unique("bob") + "@example.com", "pw", "Bob", "Ray");
        String bobId = bob.getString("objectId");
        Backend.request("PUT", "/parse/users/" + bobId, json("bio", "Plumber"), null);
        Backend.create("Jobs", job("Bob job", bobId));
        Backend.create("Jobs", job("Flagged job", bobId).put("isFlagged", true));
        String annId = signIn("Ann").getString("objectId");
        Backend.create("Jobs", job("Ann job", annId));
        Backend.create("Jobs", job("Tap for Ann", bobId).put("assignTo", pointer("_User", annId)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OthersProfileActivity.class)
                .putExtra(OthersProfileActivity.INENT_KEY_USER_ID, bobId);
        OthersProfileActivity others = Robolectric.buildActivity(OthersProfileActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) others.findViewById(R.id.profile_pager);
        // The pager settles on the details page as frames are drawn; then the profile loads.
        waitUntil("Bob's profile", () -> frame(others) && rows(page(pager, 0)).size() == 3 && rows(page(pager, 1)).size() == 2
                && "Bob Ray".equals(((TextView) others.findViewById(R.id.profile_name)).getText().toString()));
        assertEquals("[Bio|Plumber, Skills|" + text(R.string.no_skills) + ", Location|" + text(R.string.no_location) + "]",
                rows(page(pager, 0)).toString());
        // The regex also fixes the order: Tap for Ann comes before Bob job.
        assertTrue(rows(page(pager, 1)).toString().matches(".*Tap for Ann.*Bob job.*"));

        // Signing in elsewhere leaves this profile on Bob's jobs.
        Notify.Action.post(Action.Login);
        // settle gives any reload that Login starts time to finish before the rows are read again,
        // and page 2 must stay empty.
        settle();
        assertTrue(rows(page(pager, 1)).toString().matches(".*Tap for Ann.*Bob job.*"));
        assertEquals(0, rows(page(pager, 2)).size());
    }

    @Test
    public void settingsSaveCountryAndCityShownOnDetails() throws Exception {
        String id = signIn("Ann").getString("objectId");
        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ViewPager pager = openMeTab(app);
        SettingsActivity settings = openSettings(app, pager).get();

        settings.findViewById(R.id.settings_country).performClick();
        // Item 3 of the country dialog must store NO. The city is typed with spaces and must be
        // saved trimmed as Bergen, and the details then read "Location|Bergen, Norway|Edit".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(settings, R.id.settings_city, " Bergen ");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitUntil("saved", settings::isFinishing);
        JSONObject stored = Backend.get("_User", id);
        assertEquals("NO", stored.getString("country"));
        assertEquals("Bergen", stored.getString("city"));
        waitUntil("location", () -> rows(page(pager, 0)).get(2).equals("Location|Bergen, Norway|Edit"));
    }

    /**
     * Settings is paused and stopped before the bio or skills screen starts, and restarted once
     * that screen finishes, as when one screen covers another. Each saved value must reach both
     * the details page and the backend.
     */
    @Test
    public void bioAndSkillsScreensSaveAndProfileShowsThem() throws Exception {
        String id = signIn("Ann").getString("objectId");
        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ViewPager pager = openMeTab(app);
        ActivityController<SettingsActivity> settings = openSettings(app, pager);

        settings.get().findViewById(R.id.settings_bio).performClick();
        BioUpdateActivity bio = next(settings.pause().stop().get(), BioUpdateActivity.class);
        type(bio, R.id.settings_bio_edit, "Likes dogs");
        shadowOf(bio).clickMenuItem(R.id.action_save);
        assertTrue(bio.isFinishing());
        settings.restart().resume();
        waitUntil("bio", () -> rows(page(pager, 0)).get(0).equals("Bio|Likes dogs")
                && "Likes dogs".equals(Backend.get("_User", id).optString("bio")));

        settings.get().findViewById(R.id.settings_skills).performClick();
        SkillsUpdateActivity skills = next(settings.pause().stop().get(), SkillsUpdateActivity.class);
        ListView categories = (ListView) skills.findViewById(R.id.settings_skills_category);
        // The first category, clicked at position 0, must be saved as [201] and shown as
        // category_20_campus_tasks.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        shadowOf(skills).clickMenuItem(R.id.action_save);
        assertTrue(skills.isFinishing());
        settings.restart().resume();
        waitUntil("skills", () -> rows(page(pager, 0)).get(1).equals("Skills|" + text(R.string.category_20_campus_tasks))
                && "[201]".equals(String.valueOf(Backend.get("_User", id).optJSONArray("skills"))));
    }

    /**
     * Saves are tried in turn with an empty current email, a confirmation that differs, a wrong
     * current email, and an address another account has, before a real change.
     */
    @Test
    public void emailScreenChecksItsFieldsAndSavesTheNewAddress() throws Exception {
        String taken = Backend.unique("taken") + "@example.com";
        Backend.signUp(taken, "pw", "T", "K");
        String id = signIn("Ann").getString("objectId");
        String email = ParseUser.getCurrentUser().getEmail();
        EmailAddressUpdateActivity screen = Robolectric.buildActivity(EmailAddressUpdateActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Field checks answer at once, so alert() is read without waiting.
        assertEquals(text(R.string.settings_alert_current_emil_empty), alert());
        type(screen, R.id.settings_current_email, email);
        type(screen, R.id.settings_new_email, taken);
        type(screen, R.id.settings_confirm_new_email, "b" + taken);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(text(R.string.settings_alert_new_email_not_match), alert());
        type(screen, R.id.settings_current_email, "x" + email);
        type(screen, R.id.settings_confirm_new_email, taken);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(text(R.string.settings_alert_current_email_incorrect), alert());

        // An address another account has: the backend refuses it and the user keeps the old one.
        type(screen, R.id.settings_current_email, email);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The taken address is refused only by the backend, shown as common_error, and both the
        // local user and the stored row keep the old email.
        waitUntil("refusal", () -> text(R.string.common_error).equals(alert()));
        assertTrue(!screen.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(email, Backend.get("_User", id).getString("email"));

        // The confirmation has a trailing space and must still match. On success, both email and
        // username become the new address.
        String changed = "new." + email;
        type(screen, R.id.settings_new_email, changed);
        type(screen, R.id.settings_confirm_new_email, changed + " ");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        waitUntil("changed", screen::isFinishing);
        JSONObject stored = Backend.get("_User", id);
        assertEquals(changed, stored.getString("email"));
        assertEquals(changed, stored.getString("username"));
    }

    @Test
    public void userWithoutEmailSetsOneFromSettings() throws Exception {
        String name = Backend.unique("wb");
        // A user with a username and password but no email, created straight through the REST API
        // and logged in with GET /parse/login to get a session token.
        String id = Backend.request("POST", "/parse/users", json("username", name, "password", "pw", "firstname", "Wei"), null)
                .getString("objectId");
        ParseUser.become(Backend.request("GET", "/parse/login?username=" + name + "&password=pw", null, null)
                .getString("sessionToken"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_email).performClick();
        EmailAddressUpdateActivity screen = next(settings, EmailAddressUpdateActivity.class);
        String email = name + "@example.com";
        type(screen, R.id.settings_new_email, email);
        type(screen, R.id.settings_confirm_new_email, email);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        waitUntil("email", () -> email.equals(Backend.get("_User", id).optString("email")));
        // Adding an email here must leave the username unchanged, while the email test above
        // expects the username to follow a changed email.
        assertEquals(name, Backend.get("_User", id).getString("username"));
    }

    /**
     * signIn gave the password pw1. An empty current password and a mismatch are refused at once,
     * while a wrong current password is refused only after a login check. A trailing space in the
     * confirmation still matches.
     */
    @Test
    public void passwordScreenChecksTheCurrentPasswordAndSavesTheNewOne() throws Exception {
        JSONObject ann = signIn("Ann");
        // The username is URL-encoded for the query string; the password is appended on each
        // attempt.
        String login = "/parse/login?username=" + java.net.URLEncoder.encode(ParseUser.getCurrentUser().getUsername(), "UTF-8") + "&password=";
        PasswordUpdateActivity screen = Robolectric.buildActivity(PasswordUpdateActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(text(R.string.settings_alert_current_pass_empty), alert());
        type(screen, R.id.settings_current_pass, "wrong");
        type(screen, R.id.settings_new_pass, "new2");
        type(screen, R.id.settings_confirm_new_pass, "new3");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(text(R.string.settings_alert_new_pass_not_match), alert());
        type(screen, R.id.settings_confirm_new_pass, "new2 ");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The wrong current password fails a backend login check, shown as common_error, and the
        // screen stays open.
        waitUntil("login check", () -> text(R.string.common_error).equals(alert()));
        assertTrue(!screen.isFinishing());

        type(screen, R.id.settings_current_pass, "pw1");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        waitUntil("saved", screen::isFinishing);
        // The login throws IllegalStateException while it fails, so the wait keeps polling until
        // new2 is accepted.
        waitUntil("new password", () -> {
            try {
                Backend.request("GET", login + "new2", null, null);
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        });
        // Saving after the change shows that the session still works with the new password in
        // place.
        ParseUser.getCurrentUser().put("bio", "Still signed in");
        ParseUser.getCurrentUser().save();
    }

    @Test
    public void faqListsTheBackendRows() throws Exception {
        String q = Backend.unique("Q");
        // Using the current time as sortOrder puts these two rows above older ones. The test
        // expects the order+1 row first, numbered "1.", and the other second.
        long order = System.currentTimeMillis();
        Backend.create("FAQ", json("question", q + "b", "answer", "B", "sortOrder", order));
        Backend.create("FAQ", json("question", q + "a", "answer", "A", "sortOrder", order + 1));
        signIn("Ann");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_faq).performClick();
        FAQActivity faq = next(settings, FAQActivity.class);
        ListView list = (ListView) faq.findViewById(R.id.faq_list);
        // Polls until at least two rows have arrived, then compares only the first two.
        waitUntil("faq", () -> list.getCount() >= 2);
        assertEquals("[1.|" + q + "a|A, 2.|" + q + "b|B]", rows(list).subList(0, 2).toString());
    }

    /**
     * Logout must finish settings, clear the current user, return the app to tab 0 and empty the
     * profile name. It must also null ChatFragment's scheduler and mark this installation hasLogin
     * false on the backend.
     */
    @Test
    public void logoutFromSettingsSignsOutToHomeAsGuest() throws Exception {
        signIn("Ann");
        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ViewPager pager = openMeTab(app);
        TextView name = (TextView) app.findViewById(R.id.profile_name);
        waitUntil("name", () -> name.getText().length() > 0);
        SettingsActivity settings = openSettings(app, pager).get();
        ChatFragment chat = (ChatFragment) app.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        // The private scheduler field is read by reflection: it is set while signed in and must be
        // null after logout.
        Field polling = ChatFragment.class.getDeclaredField("chatSessionScheduler");
        polling.setAccessible(true);
        assertNotNull(polling.get(chat));
        String installation = ParseInstallation.getCurrentInstallation().getInstallationId();

        settings.findViewById(R.id.settings_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(1) is enough for the dialog's click to finish settings and sign out; idle(600) then
        // gives the app time to switch tabs and clear the profile.
        idle(1);
        assertTrue(settings.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        idle(600);
        assertEquals(0, ((TabHost) app.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals("", name.getText().toString());
        assertNull(polling.get(chat));
        waitUntil("installation", () -> {
            JSONArray rows = Backend.query("_Installation", json("installationId", installation));
            // optBoolean defaults to true, so a row without hasLogin still counts as signed in and
            // the wait goes on.
            return rows.length() == 1 && !rows.optJSONObject(0).optBoolean("hasLogin", true);
        });
    }
}
