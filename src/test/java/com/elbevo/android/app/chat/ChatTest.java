/*
 * End-to-end tests of the chat feature, run under Robolectric against the local backend. Static
 * helpers seed users, jobs, chats and messages straight through Backend. Each test then signs a
 * user in with ParseUser.become and drives the real screens. Every screen opened through start is
 * recorded in screens, and closeScreens tears them down after each test. The chat-tab helpers
 * switch the TabHost and reach the conversation list and unread badge through the fragment and tab
 * indicator, while waitUntil and idle let loads and polls settle before each assertion.
 */
package com.elbevo.android.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.ApplicationActivity;
import com.elbevo.android.Backend;
import com.elbevo.android.R;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Chat jobs between a job's owner and an applicant, each signed in on the local backend. */
public class ChatTest extends AppTestBase {

    /** [objectId, sessionToken] of a new user. */
    static String[] user(String first) {
        // A fresh email from Backend.unique on each call lets one test sign up several users; all
        // share the password and the last name Tester, which the display-name assertions rely on.
        JSONObject u = Backend.signUp(Backend.unique("chat") + "@example.com", "secret", first, "Tester");
        // optString gives an empty string instead of throwing when a key is absent, so a failed
        // sign-up shows up later as a failed query rather than here.
        return new String[] {u.optString("objectId"), u.optString("sessionToken")};
    }

    /**
     * Creates a job row owned by owner[0] directly on the backend and returns its objectId; the
     * fixed title and price are not asserted by these tests.
     */
    static String job(String[] owner) {
        return Backend.create("Jobs", Backend.json("userId", owner[0], "title", "Paint fence", "price", 20,
                "currency", "usd", "duration", 2, "category", 0, "skills", "", "description", "d",
                "geo", Backend.geo(59.9, 10.7))).optString("objectId");
    }

    /**
     * Seeds a conversation row linking owner, applicant and job by plain ids without going through
     * the app, and returns its objectId for later pointers and lookups.
     */
    static String chat(String[] owner, String[] applicant, String jobId) {
        return Backend.create("Chats", Backend.json("ownerId", owner[0], "applicantId", applicant[0],
                "jobId", jobId)).optString("objectId");
    }

    /** A message the user sends from another device, saved as MessagingActivity.doPost saves it. */
    static void say(String[] from, String[] to, String chatId, String text) {
        // Posted with the sender's session token from[1], so the save runs as that user; chatId is
        // stored as a pointer to the Chats row, not as a plain id.
        Backend.request("POST", "/parse/classes/Messages", Backend.json("from", from[0], "to", to[0],
                "message", text, "chatId", Backend.pointer("Chats", chatId)), from[1]);
    }

    /**
     * Every controller started in a test, kept so closeScreens can run each through the end of its
     * lifecycle.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so the returned
        // activity has already begun loading.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Closes the screens, which stops their polling timers before the next test. */
    @After
    public void closeScreens() {
        // Walks backwards so screens opened later, such as a messaging screen over the app, are
        // torn down before the ones beneath them.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** Signs the user in and opens the app's Chat tab; returns its conversation list. */
    ListView chatTab(String[] user, ApplicationActivity[] app) throws Exception {
        // The session is set before the activity is built, so the app starts already signed in as
        // that user.
        ParseUser.become(user[1]);
        // The array works as an out-parameter: callers need the activity for the badge and started
        // intents, as well as the list this method returns.
        app[0] = start(ApplicationActivity.class, new Intent());
        idle(500);
        return showChatTab(app[0]);
    }

    /**
     * The fragment tagged with ChatFragment's class name is looked up only after switching to tab
     * index 2, so its view exists when the list is read.
     */
    static ListView showChatTab(ApplicationActivity app) {
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle(100);
        return (ListView) app.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName())
                .getView().findViewById(R.id.chat_conversations);
    }

    /**
     * The badge lives in the chat tab's indicator view, reached through Robolectric shadows of the
     * TabHost and of its TabSpec found by the fragment tag.
     */
    static TextView badge(ApplicationActivity app) {
        TabHost host = (TabHost) app.findViewById(android.R.id.tabhost);
        return (TextView) shadowOf(shadowOf(host).getSpecByTag(ChatFragment.class.getName()))
                .getIndicatorAsView().findViewById(R.id.tab_chat_message_counts);
    }

    static ChatsAdapter chats(ListView list) {
        // The list wraps its adapter in a HeaderViewListAdapter because of its header or footer
        // views, so the ChatsAdapter is unwrapped to count real conversations without the footer.
        return (ChatsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Collects every message row in order, including rows below the screen, because
     * getItemAtPosition reads through the adapter rather than through the visible children.
     */
    static List<String> texts(MessagingActivity messaging) {
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) messaging.findViewById(R.id.chat_message_list);
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((Message) list.getItemAtPosition(i)).getMessageContent());
        }
        return texts;
    }

    static void send(MessagingActivity messaging, String text) {
        ((EditText) messaging.findViewById(R.id.message_input)).setText(text);
        // Clicks send after filling the input, as a user would, so the activity reads the text
        // from the field itself.
        messaging.findViewById(R.id.message_send).performClick();
    }

    /** Opens the conversation at the row, as a tap on it does. */
    MessagingActivity open(ApplicationActivity app, ListView list, int row) {
        // The row index serves as both position and id; the click only makes the app request the
        // next screen, which Robolectric records instead of launching.
        list.performItemClick(list.getChildAt(row), row, row);
        // The recorded intent is then built into a real MessagingActivity so the test can drive
        // it.
        return start(MessagingActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** A finger on the view's middle, held for the given time. */
    static void press(ListView list, View child, long holdMillis) {
        // The child's left and top are offsets inside the list, so these are list coordinates; for
        // example, a 100 px tall row at top 300 is pressed at y 350.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // Both events share the down time, which ties them into one gesture, while the up event's
        // time grows by the hold.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for the hold lets the list's long-press timer fire on the 1000 ms press, while
        // the 100 ms press stays a plain tap.
        idle(holdMillis);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * The applicant opens the job, starts a chat and sends a padded message. The backend must then
     * hold one chat and one trimmed message, and the owner's chat tab must list the chat with a
     * badge of 1.
     */
    @Test
    public void applicantStartsChatFromJobDetailAndOwnerSeesIt() throws Exception {
        String[] owner = user("Olga"), applicant = user("Arne");
        String jobId = job(owner);
        ParseUser.become(applicant[1]);
        JobDetailActivity detail = start(JobDetailActivity.class,
                new Intent().putExtra(JobDetailActivity.INENT_KEY_JOB_ID, jobId));
        // The chat action appears only once the job and the signed-in user have loaded, so a click
        // before that would hit a hidden button.
        waitUntil("chat button", () -> detail.findViewById(R.id.job_detail_action_chat).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.job_detail_action_chat).performClick();
        MessagingActivity messaging = start(MessagingActivity.class, shadowOf(detail).getNextStartedActivity());
        // The surrounding spaces are deliberate: the saved text checked below must come back
        // trimmed.
        send(messaging, "  Can I help?  ");

        // Waiting on the message also covers the chat row, which the query after it expects to
        // find exactly once.
        waitUntil("message saved", () -> Backend.query("Messages", Backend.json("from", applicant[0])).length() == 1);
        JSONArray chats = Backend.query("Chats", Backend.json("ownerId", owner[0], "applicantId", applicant[0], "jobId", jobId));
        assertEquals(1, chats.length());
        JSONObject message = Backend.query("Messages", Backend.json("from", applicant[0])).getJSONObject(0);
        assertEquals("Can I help?", message.getString("message"));
        assertEquals(owner[0], message.getString("to"));
        // The message's chatId is a pointer object, so its objectId is compared with the created
        // chat's objectId.
        assertEquals(chats.getJSONObject(0).getString("objectId"), message.getJSONObject("chatId").getString("objectId"));
        // Leaving the screen and logging out before the owner signs in keeps the two sessions
        // apart.
        messaging.onBackPressed();
        ParseUser.logOut();

        ApplicationActivity[] app = new ApplicationActivity[1];
        ListView list = chatTab(owner, app);
        waitUntil("conversation listed", () -> chats(list).getCount() == 1);
        ChatSession session = chats(list).getItem(0);
        assertEquals("Can I help?", session.getLastMessage());
        assertEquals("Arne Tester", session.getDisplayUserName());
        assertEquals(View.VISIBLE, badge(app[0]).getVisibility());
        assertEquals("1", badge(app[0]).getText().toString());
    }

    /**
     * Two messages sent before the owner opens the app still give a badge of 1, since both sit in
     * one conversation. Opening that conversation hides the badge, shows the history in order and
     * clears hasNewMessage on the server.
     */
    @Test
    public void ownerReadsConversationAndRepliesArriveByPolling() throws Exception {
        String[] owner = user("Olga"), applicant = user("Arne");
        String chatId = chat(owner, applicant, job(owner));
        say(applicant, owner, chatId, "first");
        say(applicant, owner, chatId, "second");

        ApplicationActivity[] app = new ApplicationActivity[1];
        ListView list = chatTab(owner, app);
        waitUntil("unread badge", () -> "1".equals(badge(app[0]).getText().toString()));
        MessagingActivity messaging = open(app[0], list, 0);
        assertEquals(View.GONE, badge(app[0]).getVisibility());
        waitUntil("history", () -> texts(messaging).size() == 2);
        assertEquals("[first, second]", texts(messaging).toString());
        waitUntil("read on the server", () -> !Backend.get("Chats", chatId).optBoolean("hasNewMessage"));

        // The applicant's reply is saved just before the owner's own message: both are shown once.
        say(applicant, owner, chatId, "third");
        send(messaging, "fourth");
        waitUntil("reply polled", () -> texts(messaging).contains("third"));
        // Waits 4.5 s of real time and then idles so further poll rounds can run; a repeated third
        // or fourth message would push the count past 4.
        Thread.sleep(4500);
        idle(100);
        assertEquals(4, texts(messaging).size());
        assertTrue(texts(messaging).contains("fourth"));
    }

    /**
     * Four chats are seeded: one the user owns with applicant a, one where the user applied to b's
     * job, one with c already hidden for the user as owner, and one between b and c. Only the
     * first two may be listed.
     */
    @Test
    public void ownerHidesConversationForHimselfOnly() throws Exception {
        String[] me = user("Olga"), a = user("Arne"), b = user("Berit"), c = user("Carl");
        String mine = job(me), theirs = job(b);
        String hidden = chat(me, a, mine);
        String applied = chat(b, me, theirs);
        Backend.create("Chats", Backend.json("ownerId", me[0], "applicantId", c[0], "jobId", mine, "isHiddenForOwner", true));
        chat(b, c, theirs);

        ApplicationActivity[] app = new ApplicationActivity[1];
        ListView list = chatTab(me, app);
        waitUntil("my conversations", () -> chats(list).getCount() > 0);
        assertEquals(2, chats(list).getCount());

        // The test doesn't fix the server's row order, so the row of the chat to hide is chosen by
        // its id.
        int row = hidden.equals(chats(list).getItem(0).getChatId()) ? 0 : 1;
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the context menu hides the chat, and the list must drop that row at once,
        // before the server confirms.
        menu.getListView().performItemClick(null, 0, 0);
        idle(100);
        assertEquals(1, chats(list).getCount());
        assertEquals(applied, chats(list).getItem(0).getChatId());
        waitUntil("hidden on the server", () -> Backend.get("Chats", hidden).optBoolean("isHiddenForOwner"));
        // Hiding sets only the owner-side flag and leaves the applicant's flag false.
        assertFalse(Backend.get("Chats", hidden).optBoolean("isHiddenForApplicant"));
    }

    /**
     * Selecting the applicant assigns the job, swaps the select action for dismiss and posts the
     * prefilled comment to the chat. Dismissing removes assignTo and swaps the actions back.
     */
    @Test
    public void ownerSelectsThenDismissesApplicant() throws Exception {
        String[] owner = user("Olga"), applicant = user("Arne");
        String jobId = job(owner);
        say(applicant, owner, chat(owner, applicant, jobId), "hi");

        ApplicationActivity[] app = new ApplicationActivity[1];
        ListView list = chatTab(owner, app);
        waitUntil("conversation listed", () -> chats(list).getCount() == 1);
        MessagingActivity messaging = open(app[0], list, 0);
        View select = messaging.findViewById(R.id.message_action_select);
        View dismiss = messaging.findViewById(R.id.message_action_dismiss);
        // The action group shows only after the job has loaded, so clicking earlier would open
        // nothing.
        waitUntil("actions", () -> messaging.findViewById(R.id.chat_job_action_group).getVisibility() == View.VISIBLE);

        confirm(messaging, select, "Hi Arne Tester, I have selected you for this job.");
        assertEquals(applicant[0], Backend.get("Jobs", jobId).getJSONObject("assignTo").getString("objectId"));
        assertEquals(View.GONE, select.getVisibility());
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        waitUntil("comment in the chat", () -> texts(messaging).contains("Hi Arne Tester, I have selected you for this job."));

        confirm(messaging, dismiss, null);
        // has is false only when the key is absent, so a JSON null left in assignTo would fail
        // this check.
        assertFalse(Backend.get("Jobs", jobId).has("assignTo"));
        assertEquals(View.VISIBLE, select.getVisibility());
        assertEquals(View.GONE, dismiss.getVisibility());
    }

    /** Taps the action, then the action and Yes on SelectDismissActivity; waits until it closes. */
    void confirm(MessagingActivity messaging, View action, String comment) {
        action.performClick();
        SelectDismissActivity screen = start(SelectDismissActivity.class, shadowOf(messaging).getNextStartedActivity());
        // A null comment skips the prefilled-text check, as the dismiss case does.
        if (comment != null) {
            assertEquals(comment, ((EditText) screen.findViewById(R.id.select_dismiss_content)).getText().toString());
        }
        screen.findViewById(R.id.select_dismiss_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the screen to finish lets the assertions that follow read the job after the
        // call has run.
        waitUntil("cloud function", screen::isFinishing);
    }

    /**
     * The first user has no chats, so the list ends empty with the spinner gone. After logout and
     * another user's login, the same list must load that user's 31 chats: 30 on the first page and
     * the last one after the footer loads more.
     */
    @Test
    public void nextUserPagesOlderChatsAfterLogoutAndFooterIgnoresTaps() throws Exception {
        String[] first = user("Olga"), next = user("Nils"), applicant = user("Arne");
        String jobId = job(next);
        // 31 chats are one more than the first page of 30, so exactly one older chat needs the
        // next page.
        for (int i = 0; i < 31; i++) {
            chat(next, applicant, jobId);
        }

        ApplicationActivity[] app = new ApplicationActivity[1];
        ListView list = chatTab(first, app);
        waitUntil("empty list", () -> list.getEmptyView() != null);
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.mojob_loading_progress).getVisibility());
        ParseUser.logOut();
        // Each session change is paired with the Logout or Login event, so the already open app
        // reloads for the new user, as the first-page wait then checks.
        Notify.Action.post(Action.Logout);
        ParseUser.become(next[1]);
        Notify.Action.post(Action.Login);
        idle(200);
        showChatTab(app[0]);
        waitUntil("first page", () -> chats(list).getCount() == 30);

        // The loading footer below the rows: a tap and a long press on it do nothing.
        list.setSelection(29);
        idle(100);
        // After scrolling to row 29, the last child is the loading footer, at adapter position 30,
        // just past the 30 chats.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(30, list.getPositionForView(footer));
        press(list, footer, 100);
        press(list, footer, 1000);
        // Neither the tap nor the long press on the footer may open a screen.
        assertNull(shadowOf(app[0]).getNextStartedActivity());

        waitUntil("older chats", () -> chats(list).getCount() == 31);
    }
}
