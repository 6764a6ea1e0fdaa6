/*
 * Publishes a post through the form and checks that it gets shared: on Facebook when the country
 * is outside China, and on Weibo when it is China. Each test first signs in a user whose record
 * carries the social account data. It then opens the form through PostTestBase and publishes with
 * fillInAndPublish. Next it waits for the job to reach the backend, and then polls either
 * LocalFacebook's recorded shares or the statuses file until the share shows up. Each test ends by
 * clearing the identity it set on LocalFacebook or LocalWeibo.
 */
package com.elbevo.android.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.elbevo.android.Backend;
import com.elbevo.android.R;
import com.elbevo.android.app.profile.weibo.WBAuthActivity;
import com.facebook.LocalFacebook;
import com.sina.weibo.sdk.LocalWeibo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class PostShareTest extends PostTestBase {

    /**
     * Picks item 8 from the category dialog and item 0 from the time dialog. It ticks the Facebook
     * share switch directly instead of clicking it, then publishes. The description is fixed, so
     * the share test can compare it.
     */
    void fillInAndPublish(String title) {
        type(R.id.post_title, title);
        type(R.id.post_description, "Carry boxes upstairs");
        click(R.id.post_category);
        choose(8);
        click(R.id.post_time_duration);
        choose(0); // as soon as possible
        ((CheckBox) form.findViewById(R.id.public_share_facebook_switch)).setChecked(true);
        click(R.id.post_action_publish);
    }

    @Test
    public void sharesOnFacebookOutsideChina() throws Exception {
        String id = Backend.unique("fb");
        Backend.identity("facebook", id, id + "-token", "Pat Poster", id + "@example.com");
        LocalFacebook.setIdentity(id, id + "-token", null);
        // The user's authData carries the same id and token given to Backend.identity and
        // LocalFacebook, so all three describe one linked account.
        signIn(Backend.json("authData", Backend.json("facebook", Backend.json("id", id, "access_token", id + "-token"))));
        // NO is a country outside China, so the share must go to Facebook; setCountry waits for
        // the IP answer before overriding it.
        setCountry("NO");
        openPostForm(R.id.post_as_person);
        String title = Backend.unique("Moving help ");
        fillInAndPublish(title);

        // awaitJob returns the one stored job; its cover photo URL is what the share's picture
        // must be.
        JSONObject job = awaitJob(title);
        waitUntil("the share", () -> !LocalFacebook.shares().isEmpty());
        Map<String, Object> share = LocalFacebook.shares().get(0);
        assertEquals(title, share.get("name"));
        assertEquals("Carry boxes upstairs", share.get("description"));
        assertEquals(job.getJSONObject("coverPhoto").getString("url"), share.get("picture"));
        // The test waits until the form shows the post-as choice again, which marks the end of
        // publishing. Only then is the LocalFacebook identity cleared.
        waitUntil("the post-as choice again", () -> form.findViewById(R.id.post_job_as).getVisibility() == View.VISIBLE);
        LocalFacebook.clear();
    }

    @Test
    public void sharesOnWeiboInChinaAfterLoggingInAgain() throws Exception {
        // The stored token has expired: Weibo refuses it, the app forgets it and asks for a login.
        JSONObject me = signIn(Backend.json("weiboToken", Backend.unique("expired")));
        // A fresh Weibo identity with its own token and an expiry value of 3600 in LocalWeibo; the
        // app can only get this token through a new login.
        String uid = Backend.unique("wb");
        Backend.identity("weibo", uid, uid + "-token", "Pat", uid + "@example.com");
        LocalWeibo.setIdentity(uid, uid + "-token", 3600);
        openPostForm(R.id.post_as_person, "CN");
        assertTrue(alert() == null); // the form's map is the one of its layout
        String title = Backend.unique("搬家 ");
        fillInAndPublish(title);
        awaitJob(title);
        // The login question is the dialog whose message equals social_login_weibo. The positive
        // button must start WBAuthActivity, which the test then builds from that very intent so
        // its login runs.
        waitUntil("the Weibo login question", () -> string(R.string.social_login_weibo).equals(alert()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent toAuth = shadowOf(app).getNextStartedActivity();
        assertEquals(WBAuthActivity.class.getName(), toAuth.getComponent().getClassName());
        Robolectric.buildActivity(WBAuthActivity.class, toAuth).setup();

        // The status must read title + " via " + the website string, e.g. "搬家 …" followed by " via
        // " and that text, as found in stubs/parse-server/statuses.json.
        waitUntil("the Weibo status", () -> statuses().contains(title + " via " + string(R.string.mojob_website)));
        // The token from the new login must be saved on the user record in place of the expired
        // one.
        waitUntil("the new token saved", () -> (uid + "-token").equals(
                Backend.get("_User", me.optString("objectId")).optString("weiboToken")));
        LocalWeibo.clear();
    }

    static String statuses() {
        try {
            // A failed read, such as when the file does not exist yet, gives an empty string, so
            // waitUntil simply polls again.
            List<String> lines = Files.readAllLines(Paths.get("stubs/parse-server/statuses.json"), StandardCharsets.UTF_8);
            return String.join("\n", lines);
        } catch (Exception e) {
            return "";
        }
    }
}
