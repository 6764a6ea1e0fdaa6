/*
 * Tests the login and register screen against the backend: email login and its input checks, the
 * password reset mail, sign-up and its checks, Facebook and Weibo sign-in, the privacy and terms
 * pages, and leaving as a guest. open builds LoginRegisterActivity on a given tab and registers an
 * Actions recorder on the Action bus, so each test can assert which actions the screen posted. tab
 * returns the view of the fragment the tab host shows, and the field helpers act on that view.
 * Results on the backend are read through user, and identities set on LocalFacebook and LocalWeibo
 * are cleared after every test.
 */
package com.elbevo.android.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.ApplicationActivity;
import com.elbevo.android.Backend;
import com.elbevo.android.MojobApplication;
import com.elbevo.android.R;
import com.elbevo.android.app.home.AsyncIpGeoDecodeTask;
import com.elbevo.android.app.profile.weibo.WBAuthActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.facebook.LocalFacebook;
import com.parse.ParseUser;
import com.sina.weibo.sdk.LocalWeibo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginRegisterTest extends AppTestBase {

    /** Records the actions the app posts. */
    public static class Actions {
        /**
         * Filled as the bus delivers actions; open clears it so each screen's actions are seen on
         * their own.
         */
        final List<Action> seen = new ArrayList<Action>();

        /**
         * Called by the Action bus for each posted Action once this object is registered.
         */
        public void onEvent(Action action) {
            seen.add(action);
        }
    }

    final Actions actions = new Actions();
    /**
     * The controller of the screen open built last, kept so a test can drive its lifecycle, e.g.
     * destroy it mid-request.
     */
    ActivityController<LoginRegisterActivity> controller;

    @After
    public void forgetIdentities() {
        LocalFacebook.clear();
        LocalWeibo.clear();
    }

    LoginRegisterActivity open(int tab) {
        // One Actions object serves the whole test instance; the isRegistered check keeps a second
        // open call from registering it again.
        if (!Notify.Action.isRegistered(actions)) {
            Notify.Action.register(actions);
        }
        actions.seen.clear();
        // INTENT_KEY_TAB picks the starting tab: the tests pass 0 for the login tab and 1 for the
        // register tab.
        controller = Robolectric.buildActivity(LoginRegisterActivity.class,
                new Intent().putExtra(LoginRegisterActivity.INTENT_KEY_TAB, tab)).setup();
        LoginRegisterActivity activity = controller.get();
        // The idle lets the tab's fragment attach, so tab() can find its view.
        idle(100);
        return activity;
    }

    /** The view of the tab the screen shows. */
    static View tab(LoginRegisterActivity activity) {
        FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // The shown fragment is found by the current tab's tag; its view exists only once the
        // fragment is attached.
        return activity.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()).getView();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown or the latest one is hidden, so waitUntil
        // can poll until a message appears.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static JSONObject user(String key, String value) {
        JSONArray users = Backend.query("_User", Backend.json(key, value));
        // Returns the first matching _User row, or null while none matches, so callers can poll
        // with it.
        return users.length() == 0 ? null : users.optJSONObject(0);
    }

    /**
     * The ApplicationActivity is built before the login, so it is already running when Login is
     * posted. Tab 3 is the Me tab, and a scrollX of 0 on profile_pager means its first page,
     * Details, is showing.
     */
    @Test
    public void emailLoginShowsTheUserOnTheMeTab() throws Exception {
        String email = Backend.unique("login") + "@example.com";
        Backend.signUp(email, "secret1", "Lena", "Berg");
        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        LoginRegisterActivity login = open(0);
        type(tab(login), R.id.profile_login_email, email);
        type(tab(login), R.id.profile_login_pass, "secret1");
        tab(login).findViewById(R.id.action_email_login).performClick();
        waitUntil("login", login::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));

        ((FragmentTabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        waitUntil("the Me tab shows the user", () -> {
            TextView name = (TextView) app.findViewById(R.id.profile_name);
            return name != null && name.getText().toString().contains("Lena");
        });
        assertEquals("the Details page shows", 0, app.findViewById(R.id.profile_pager).getScrollX());
    }

    /**
     * With a blank password the test expects the mail_empty toast. A malformed address gets the
     * address itself plus address_invalid, e.g. "per.holm " followed by that string. A wrong
     * password gets the invalid_login_credentials dialog and leaves no user signed in.
     */
    @Test
    public void loginRefusesEmptyAndMalformedFieldsAndAWrongPassword() {
        String email = Backend.unique("wrong") + "@example.com";
        Backend.signUp(email, "secret1", "Per", "Holm");
        LoginRegisterActivity login = open(0);
        View root = tab(login);
        type(root, R.id.profile_login_email, email);
        root.findViewById(R.id.action_email_login).performClick();
        // The empty and format checks run before any request, so the toast is there right after
        // the click with no waiting.
        assertEquals(login.getString(R.string.mail_empty), ShadowToast.getTextOfLatestToast());

        type(root, R.id.profile_login_email, "per.holm");
        type(root, R.id.profile_login_pass, "secret1");
        root.findViewById(R.id.action_email_login).performClick();
        assertEquals("per.holm " + login.getString(R.string.address_invalid), ShadowToast.getTextOfLatestToast());

        type(root, R.id.profile_login_email, email);
        type(root, R.id.profile_login_pass, "secret2");
        root.findViewById(R.id.action_email_login).performClick();
        String wrong = login.getString(R.string.invalid_login_credentials);
        // A wrong password is only known once the backend answers, so this message is polled.
        waitUntil("the error message", () -> wrong.equals(dialogMessage()));
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    /**
     * The address is typed with surrounding spaces, yet the reset mail must reach the plain
     * address, and its link must contain /apps/.
     */
    @Test
    public void forgotPasswordMailsTheResetLink() throws Exception {
        String email = Backend.unique("reset") + "@example.com";
        Backend.signUp(email, "secret1", "Ada", "Lund");
        LoginRegisterActivity login = open(0);
        tab(login).findViewById(R.id.profile_login_recover_pass).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.alert_input)).setText(" " + email + " ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = login.getString(R.string.sent_password);
        waitUntil("the sent message", () -> sent.equals(dialogMessage()));
        JSONObject mail = Backend.mailTo(email);
        assertTrue(mail.getString("link").contains("/apps/"));
    }

    /**
     * Sign-up must finish the screen, post Action.Login, make the new user current and store
     * firstname and lastname on the _User row.
     */
    @Test
    public void registerCreatesAndSignsInTheUser() throws Exception {
        String email = Backend.unique("new") + "@example.com";
        LoginRegisterActivity register = open(1);
        View root = tab(register);
        type(root, R.id.profile_login_email, email);
        type(root, R.id.profile_login_firstname, "Kari");
        type(root, R.id.profile_login_lastname, "Dahl");
        type(root, R.id.profile_login_pass, "secret1");
        type(root, R.id.profile_login_pass_confirm, "secret1");
        root.findViewById(R.id.action_register).performClick();
        waitUntil("sign-up", register::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        JSONObject saved = user("email", email);
        assertEquals("Kari", saved.getString("firstname"));
        assertEquals("Dahl", saved.getString("lastname"));
    }

    /**
     * The screen is paused, stopped and destroyed right after the click, before the sign-up answer
     * arrives. That answer must still post Login and leave the new user signed in.
     */
    @Test
    public void signUpEndingAfterTheScreenIsGoneStillSignsIn() {
        String email = Backend.unique("gone") + "@example.com";
        View root = tab(open(1));
        type(root, R.id.profile_login_email, email);
        type(root, R.id.profile_login_firstname, "Siv");
        type(root, R.id.profile_login_lastname, "Moe");
        type(root, R.id.profile_login_pass, "secret1");
        type(root, R.id.profile_login_pass_confirm, "secret1");
        root.findViewById(R.id.action_register).performClick();
        controller.pause().stop().destroy();
        waitUntil("sign-up", () -> actions.seen.contains(Action.Login));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }

    /**
     * Three rounds on one form: a missing first name, mismatched passwords, then an email already
     * in use.
     */
    @Test
    public void registerRefusesEmptyFieldsMismatchedPasswordsAndATakenEmail() {
        String taken = Backend.unique("taken") + "@example.com";
        Backend.signUp(taken, "secret1", "Ola", "Berg");
        LoginRegisterActivity register = open(1);
        View root = tab(register);
        type(root, R.id.profile_login_email, taken);
        type(root, R.id.profile_login_lastname, "Berg");
        type(root, R.id.profile_login_pass, "secret1");
        type(root, R.id.profile_login_pass_confirm, "secret1");
        root.findViewById(R.id.action_register).performClick();
        // The first name is the blank field here, and the test expects the mail_empty toast for
        // it.
        assertEquals(register.getString(R.string.mail_empty), ShadowToast.getTextOfLatestToast());

        type(root, R.id.profile_login_firstname, "Ola");
        type(root, R.id.profile_login_pass_confirm, "secret2");
        root.findViewById(R.id.action_register).performClick();
        // A mismatch clears both password fields. No dialog appears, because no request is sent.
        assertEquals("", ((TextView) root.findViewById(R.id.profile_login_pass)).getText().toString());
        assertEquals("", ((TextView) root.findViewById(R.id.profile_login_pass_confirm)).getText().toString());
        assertNull("no request", ShadowDialog.getLatestDialog());

        type(root, R.id.profile_login_pass, "secret1");
        type(root, R.id.profile_login_pass_confirm, "secret1");
        root.findViewById(R.id.action_register).performClick();
        // Only the backend knows an email is taken, so its message is polled, and the screen must
        // stay open.
        waitUntil("the taken message", () -> dialogMessage() != null && dialogMessage().contains("already exists"));
        assertFalse(register.isFinishing());
    }

    /**
     * The first click, from the login tab, must create the user from the profile map: first_name
     * and last_name become firstname and lastname, and the email also becomes the username. The
     * second click, from the register tab after logout, must log in the same objectId instead of
     * making a new user.
     */
    @Test
    public void facebookSignsUpANewIdentityAndLogsInAKnownOne() throws Exception {
        String id = Backend.unique("fb");
        String email = id + "@example.com";
        Backend.identity("facebook", id, "token-" + id, "Ole Vik", email);
        Map<String, Object> profile = new HashMap<String, Object>();
        profile.put("name", "Ole Vik");
        profile.put("first_name", "Ole");
        profile.put("last_name", "Vik");
        profile.put("email", email);
        // LocalFacebook hands back this id, token and profile; the id and token match those given
        // to Backend.identity above.
        LocalFacebook.setIdentity(id, "token-" + id, profile);

        LoginRegisterActivity login = open(0);
        tab(login).findViewById(R.id.login_with_facebook).performClick();
        waitUntil("sign-up", login::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));
        waitUntil("the Facebook profile saved", () -> user("email", email) != null);
        JSONObject saved = user("email", email);
        assertEquals("Ole", saved.getString("firstname"));
        assertEquals("Vik", saved.getString("lastname"));
        assertEquals(email, saved.getString("username"));
        // The photo is saved after the user row exists, so it gets its own wait.
        waitUntil("the Facebook photo saved", () -> user("email", email).has("thumbnailPhoto"));

        // A local logout keeps both the Facebook identity and the stored user, so the next click
        // must find that user.
        ParseUser.logOut();
        LoginRegisterActivity again = open(1);
        tab(again).findViewById(R.id.login_with_facebook).performClick();
        waitUntil("login", again::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));
        assertEquals(saved.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * With the country set to CN, the same login_with_facebook button starts a Weibo auth screen,
     * which the test builds from the next started intent so its login runs. The first round signs
     * up a user whose username is the Weibo uid, with the Weibo name as firstname, the token as
     * weiboToken, and a thumbnail photo. The second round, from the register tab, must log that
     * same user in.
     */
    @Test
    public void weiboSignsUpFromTheLoginTabAndLogsInFromTheRegisterTab() throws Exception {
        MojobApplication application = (MojobApplication) RuntimeEnvironment.getApplication();
        // The IP answer is awaited first, so the CN location posted next is the one that stands.
        waitUntil("the IP lookup", () -> ParseUtils.isLocationAvailable(application.getMyLocation()));
        Notify.Data.post(JSONParser.parse("{\"status\":\"success\",\"countryCode\":\"CN\",\"lat\":39.9,\"lon\":116.4}",
                AsyncIpGeoDecodeTask.IPGeoLocation.class));
        String uid = Backend.unique("wb");
        // The identity has no email, so the saved user is looked up by username instead.
        Backend.identity("weibo", uid, "token-" + uid, "Xiao Ming", null);
        LocalWeibo.setIdentity(uid, "token-" + uid, 3600);

        LoginRegisterActivity login = open(0);
        tab(login).findViewById(R.id.login_with_facebook).performClick();
        Robolectric.buildActivity(WBAuthActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        waitUntil("sign-up", login::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));
        JSONObject saved = user("username", uid);
        assertEquals("Xiao Ming", saved.getString("firstname"));
        assertEquals("token-" + uid, saved.getString("weiboToken"));
        assertTrue(saved.has("thumbnailPhoto"));

        ParseUser.logOut();
        LoginRegisterActivity register = open(1);
        tab(register).findViewById(R.id.login_with_facebook).performClick();
        Robolectric.buildActivity(WBAuthActivity.class, shadowOf(register).getNextStartedActivity()).setup();
        waitUntil("login", register::isFinishing);
        assertTrue(actions.seen.contains(Action.Login));
        assertEquals(saved.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * The page file follows the default locale: Spanish gives the _es files, while for German the
     * test expects the _en page. The old default is restored in finally, so later tests keep their
     * own locale.
     */
    @Test
    public void privacyAndTermsOpenThePageForTheDeviceLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es"));
            assertEquals("file:///android_asset/pp_es.html", page(open(0), R.id.profile_login_privacy));
            assertEquals("file:///android_asset/tc_es.html", page(open(1), R.id.profile_login_conditions));
            Locale.setDefault(Locale.GERMAN);
            assertEquals("file:///android_asset/pp_en.html", page(open(1), R.id.profile_login_privacy));
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Clicks the link, builds WebViewActivity from the intent it started, and checks that the page
     * title equals the link's text. It returns the URL the WebView loaded last.
     */
    static String page(LoginRegisterActivity activity, int link) {
        tab(activity).findViewById(link).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(((TextView) tab(activity).findViewById(link)).getText(), page.getTitle());
        return shadowOf((WebView) page.findViewById(R.id.webview_page)).getLastLoadedUrl();
    }

    /**
     * Back on the login screen must finish it and post VisitAsGuestUser.
     */
    @Test
    public void backLeavesAsAGuest() {
        LoginRegisterActivity login = open(0);
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertTrue(actions.seen.contains(Action.VisitAsGuestUser));
    }
}
