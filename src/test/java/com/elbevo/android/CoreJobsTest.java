/*
 * Drives the app end to end under Robolectric against the local backend: activities are built and
 * stepped by hand, pushes and connectivity changes are delivered by calling the manifest's
 * receivers directly, and virtual time on the main looper is advanced with idle or waitUntil.
 * Results are checked both on the device side (started intents, tabs, dialogs, notifications,
 * vibrator) and on the backend through Backend queries. Started activities are only recorded, not
 * run, so a test builds the next activity itself from the recorded intent when it needs to go on.
 */
package com.elbevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevo.android.analytics.Flurry;
import com.elbevo.android.app.AlertActivity;
import com.elbevo.android.app.chat.ChatFragment;
import com.elbevo.android.app.home.HomeFragment;
import com.elbevo.android.app.profile.FAQActivity;
import com.elbevo.android.app.profile.LoginRegisterActivity;
import com.elbevo.android.app.profile.SettingsActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** App start, welcome, installation, push, offline and attribution. */
public class CoreJobsTest extends AppTestBase {

    /**
     * Push payloads as the Parse Data extra carries them; the tests compare extras with these
     * exact strings, so the app must pass the payload on unchanged. REMINDER adds the job fields a
     * reminder carries.
     */
    static final String CHAT = "{\"alert\":\"Ola wrote\",\"type\":\"CHAT_NEW_MESSAGE\"}";
    static final String REMINDER = "{\"alert\":\"How did it go?\",\"type\":\"JOB_REMINDER\",\"jobId\":\"j1\",\"jobTitle\":\"Paint\"}";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the oldest recorded started intent, so each call consumes one and gives null once none
     * are left.
     */
    static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String startedClass() {
        Intent intent = started();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Signs up a fresh user on the backend and makes them the device's current user through their
     * session token.
     */
    static ParseUser signIn() throws Exception {
        return ParseUser.become(Backend.signUp(Backend.unique("core") + "@example.com", "pw", "Cora", "Jobs")
                .getString("sessionToken"));
    }

    /** A push as Android delivers it: the Parse broadcast to the receivers the manifest declares. */
    static void push(String action, String data) {
        // The action ends in RECEIVE or OPEN, and setPackage keeps the broadcast to this app's
        // receivers.
        Intent intent = new Intent("com.parse.push.intent." + action).setPackage(app().getPackageName());
        // A null payload leaves the extra out, as for an empty push.
        if (data != null) {
            intent.putExtra("com.parse.Data", data);
        }
        broadcast(intent);
    }

    /** Hands the broadcast to each receiver the manifest declares for it, as Android does. */
    static void broadcast(Intent intent) {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails when the manifest declares no receiver for the intent, instead of the test passing
        // with nothing delivered.
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            // Each receiver is built anew through its no-argument constructor and called
            // synchronously, as Android makes a fresh manifest receiver for each broadcast.
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs the work the receivers posted to the main looper.
        idle(10);
    }

    static void network(boolean connected) {
        // Connected sets a connected Wi-Fi network; disconnected sets no active network at all,
        // which isConnectedToNetwork reports as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies nobody, so the connectivity broadcast is sent as the
        // system would send it.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static int notifications() {
        // Counts the notifications currently posted, so one the app has cleared no longer counts.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void launcherOpensTabScreenOnHomeAndGuestGetsLoginPromptOnMe() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), EntryActivity.class);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
        // The entry screen's delay ends between 2900 and 3100 ms of virtual time: nothing is
        // started at 2900, and the tab screen is started by 3100.
        idle(2900);
        assertNull(shadowOf(entry).peekNextStartedActivity());
        idle(200);
        Intent toApp = started();
        assertEquals(ApplicationActivity.class.getName(), toApp.getComponent().getClassName());

        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class, toApp);
        ApplicationActivity main = controller.setup().get();
        // Enough virtual time passes for the entry screen to finish itself.
        idle(4100);
        assertTrue(entry.isFinishing());
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(HomeFragment.class.getName(), tabs.getCurrentTabTag());
        // A guest is welcomed by the start screen on top.
        assertEquals(StartActivity.class.getName(), startedClass());

        // Index 3 is the Me tab, which needs a login.
        tabs.setCurrentTab(3);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_requires_login),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(LoginRegisterActivity.class.getName(), startedClass());
        // Back on the Me tab still as a guest: asked again.
        controller.pause().resume();
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void launcherLeftDuringItsDelayOpensNothing() {
        // The entry screen is destroyed before its delay ends; 3200 ms passes the point where it
        // would have started the tab screen.
        Robolectric.buildActivity(EntryActivity.class).setup().pause().stop().destroy();
        idle(3200);
        assertNull(started());
    }

    /** Behind another screen the regained network restarts the polls: closing the tab screen stops them. */
    @Test
    public void closingTheTabScreenStopsTheHomeAndChatTimers() throws Exception {
        signIn();
        // Offline at start, so the polls are restarted only by the network regained below, while
        // the tab screen is stopped.
        network(false);
        ActivityController<ApplicationActivity> tabs = Robolectric.buildActivity(ApplicationActivity.class).setup();
        idle(500);
        tabs.pause().stop();
        network(true);
        Timer[] timers = new Timer[2];
        timers[0] = ReflectionHelpers.getField(tabs.get().getSupportFragmentManager()
                .findFragmentByTag(HomeFragment.class.getName()), "mJobListingTimer");
        timers[1] = ReflectionHelpers.getField(tabs.get().getSupportFragmentManager()
                .findFragmentByTag(ChatFragment.class.getName()), "chatSessionScheduler");
        // After destroy both timers must be cancelled: Timer.schedule throws IllegalStateException
        // on a cancelled timer, which the loop below expects.
        tabs.destroy();
        for (Timer timer : timers) {
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 60000);
                fail("timer still running");
            } catch (IllegalStateException cancelled) {
                // A cancelled timer takes no task.
            }
        }
    }

    @Test
    @Config(qualifiers = "nb")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void welcomeScreenOpensLoginOrRegisterAndShowsTheImageForTheDeviceLanguage() throws Exception {
        // Removes earlier Norwegian start pages so the one created here is the only match for the
        // device language.
        JSONArray old = Backend.query("StartPage", Backend.json("language", "nb"));
        for (int i = 0; i < old.length(); i++) {
            Backend.request("DELETE", "/parse/classes/StartPage/" + old.getJSONObject(i).getString("objectId"), null, null);
        }
        // A small PNG uploaded as a Parse file; the name the backend assigns is then used in the
        // File field of the new start page.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
        HttpURLConnection upload = (HttpURLConnection) new URL(Backend.ROOT + "/parse/files/city.png").openConnection();
        upload.setRequestMethod("POST");
        upload.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        upload.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        upload.setRequestProperty("Content-Type", "image/png");
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(png);
        }
        String fileName = new JSONObject(new String(upload.getInputStream().readAllBytes(), "UTF-8")).getString("name");
        Backend.create("StartPage", Backend.json("language", "nb",
                "image", Backend.json("__type", "File", "name", fileName)));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ImageView city = (ImageView) start.findViewById(R.id.start_city_bg);
        // The image is downloaded in the background, so the test waits until the view has been
        // given a Uri.
        waitUntil("the city image", () -> ReflectionHelpers.getField(city, "mUri") != null);
        File saved = new File(start.getCacheDir(), "start_page_image");
        // The view shows the cached copy in the app's cache directory, byte for byte the uploaded
        // image.
        assertEquals(Uri.fromFile(saved), ReflectionHelpers.getField(city, "mUri"));
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        assertNotNull(city.getDrawable());

        // Back is swallowed on the welcome screen; only a choice leaves it.
        start.onBackPressed();
        assertFalse(start.isFinishing());
        start.findViewById(R.id.start_login).performClick();
        assertTrue(start.isFinishing());
        Intent login = started();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());
        // Login opens the login-register screen on tab 0, and register, below, opens it on tab 1.
        assertEquals(0, login.getIntExtra(LoginRegisterActivity.INTENT_KEY_TAB, -1));

        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        again.findViewById(R.id.start_register).performClick();
        assertEquals(1, started().getIntExtra(LoginRegisterActivity.INTENT_KEY_TAB, -1));
    }

    @Test
    public void signedInInstallationIsSavedAndSubscribedOnReconnectAndLoggedOutOnLogout() throws Exception {
        ParseUser user = signIn();
        MojobApplication application = (MojobApplication) app();
        // The first config must be loaded before the probe key is set, so that seeing the probe
        // later proves the config was fetched again.
        waitUntil("the first config", () -> application.getParseConfig() != null);
        String probe = Backend.unique("probe");
        Backend.config(Backend.json("coreJobsProbe", probe));

        // A regained network saves the installation with the user, device fields and a channel
        // list whose first entry is the empty string.
        network(true);
        JSONObject where = Backend.json("user", Backend.pointer("_User", user.getObjectId()));
        waitUntil("the subscribed installation", () -> {
            JSONArray found = Backend.query("_Installation", where);
            // Waits for exactly one installation row for the user that has channels, so a second
            // row would keep the test waiting until it fails.
            return found.length() == 1 && found.optJSONObject(0).has("channels");
        });
        JSONObject installation = Backend.query("_Installation", where).getJSONObject(0);
        assertTrue(installation.getBoolean("hasLogin"));
        assertEquals(Build.MODEL, installation.getString("model"));
        assertEquals(Build.VERSION.RELEASE, installation.getString("osVersion"));
        assertEquals("", installation.getJSONArray("channels").getString(0));
        waitUntil("the config fetched again", () -> probe.equals(application.getParseConfig().getString("coreJobsProbe")));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(ParseUser.getCurrentUser());
        // The installation keeps its user, but no longer as logged in.
        waitUntil("the logged-out installation", () -> !Backend.query("_Installation", where).optJSONObject(0)
                .optBoolean("hasLogin", true));
    }

    @Test
    public void chatPushNotifiesAndOpensTheChatTabReminderOpensHomeThenTheAlert() throws Exception {
        // Frames come only as the test lets time pass: the Home feed's endless spinner would
        // otherwise move the clock past the alert's delay within a push.
        ShadowChoreographer.setPaused(true);
        signIn();
        // A received chat push posts exactly one notification.
        push("RECEIVE", CHAT);
        assertEquals(1, notifications());

        // Opened while the app is not in front: the tab screen starts on Chat.
        push("OPEN", CHAT);
        Intent toApp = started();
        assertEquals(ApplicationActivity.class.getName(), toApp.getComponent().getClassName());
        assertEquals(CHAT, toApp.getStringExtra("com.parse.Data"));
        // The recorded intent is built into the tab screen, which carries the payload and picks
        // the Chat tab within 600 ms.
        ApplicationActivity main = Robolectric.buildActivity(ApplicationActivity.class, toApp).setup().get();
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        idle(600);
        assertEquals(ChatFragment.class.getName(), tabs.getCurrentTabTag());

        // Opened while the app is in front: the tab switches, and showing Chat clears notifications.
        idle(4000);
        // Home is shown first so the switch to Chat can be seen.
        tabs.setCurrentTab(0);
        push("OPEN", CHAT);
        assertEquals(ChatFragment.class.getName(), tabs.getCurrentTabTag());
        // Nothing is started: the screen already in front handles the open itself.
        assertNull(started());
        assertEquals(0, notifications());
        // The last entry in the user flow log is the chat fragment's class name with Fragment
        // removed.
        assertEquals(ChatFragment.class.getName().replace("Fragment", ""),
                Flurry.USER_FLOW.get(Flurry.USER_FLOW.size() - 1));

        push("OPEN", REMINDER);
        // A reminder switches to Home at once; its alert screen follows only after a short delay,
        // not within the push.
        assertEquals(HomeFragment.class.getName(), tabs.getCurrentTabTag());
        assertNull(started());
        idle(200);
        Intent alert = started();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(REMINDER, alert.getStringExtra("com.parse.Data"));
    }

    @Test
    public void reminderPushNotifiesAndAlertsOtherTypesVibrateAndEmptyPushesDoNothing() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // A push with no payload and one with no type are both ignored: no notification, no
        // screen, no vibration.
        push("RECEIVE", null);
        push("RECEIVE", "{\"alert\":\"no type\"}");
        assertEquals(0, notifications());
        assertNull(started());
        assertFalse(shadowOf(vibrator).isVibrating());

        // A type with no special handling only vibrates, for 500 ms.
        push("RECEIVE", "{\"alert\":\"You were rated\",\"type\":\"RATING\"}");
        assertEquals(0, notifications());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // A received reminder both notifies and opens the alert screen straight away, carrying the
        // payload.
        push("RECEIVE", REMINDER);
        assertEquals(1, notifications());
        Intent alert = started();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(REMINDER, alert.getStringExtra("com.parse.Data"));
    }

    @Test
    public void losingTheNetworkInFrontOpensTheOfflineScreenUntilItComesBack() {
        // Logged out, so the welcome screen is expected on top of the tab screen.
        ParseUser.logOut();
        ActivityController<ApplicationActivity> main = Robolectric.buildActivity(ApplicationActivity.class).setup();
        assertEquals(StartActivity.class.getName(), startedClass());

        network(false);
        Intent offline = started();
        assertEquals(NetworkUnavailableActivity.class.getName(), offline.getComponent().getClassName());
        // The offline screen is built from its intent and finishes itself once the network
        // returns.
        NetworkUnavailableActivity screen = Robolectric.buildActivity(NetworkUnavailableActivity.class, offline)
                .setup().get();
        network(true);
        assertTrue(screen.isFinishing());

        // Out of front, losing the network opens nothing.
        main.pause().stop();
        network(false);
        assertNull(started());

        // Any other screen in front opens it too.
        Robolectric.buildActivity(FAQActivity.class).setup();
        // With the FAQ screen resumed and the tab screen stopped, losing the network opens the
        // offline screen again.
        network(false);
        assertEquals(NetworkUnavailableActivity.class.getName(), startedClass());
    }

    @Test
    public void installReferrerStoresOneAppsFlyerRowPerInstallation() {
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The install referrer broadcast stores one AppsFlyer row keyed by the installation id,
        // with the referrer extras flattened into one string.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=core"));
        JSONObject where = Backend.json("appsflyerInstall", installationId);
        waitUntil("the AppsFlyer row", () -> Backend.query("AppsFlyer", where).length() > 0);
        assertEquals("Bundle extra info : referrer=utm_source=core,",
                Backend.query("AppsFlyer", where).optJSONObject(0).optString("referrerParameters"));
    }

    @Test
    public void deepLinkStoresItsUriOnceForTheInstallation() throws Exception {
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // A deep link that launches the entry screen stores its Uri in the same row field a
        // referrer would use.
        Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mojob://open?ref=core"))).setup();
        JSONObject where = Backend.json("appsflyerInstall", installationId);
        waitUntil("the AppsFlyer row", () -> Backend.query("AppsFlyer", where).length() > 0);
        assertEquals("mojob://open?ref=core",
                Backend.query("AppsFlyer", where).optJSONObject(0).optString("referrerParameters"));

        // A later referrer must not add a second row for the installation.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "second"));
        // There is no condition to wait for here, so 20 rounds of 100 ms virtual and 100 ms real
        // time give a background save about 2 s to appear before the count is checked.
        for (int i = 0; i < 20; i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertEquals(1, Backend.query("AppsFlyer", where).length());
    }
}
