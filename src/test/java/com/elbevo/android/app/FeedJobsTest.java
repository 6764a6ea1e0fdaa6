/*
 * Drives the job feed and search screens against the backend: each test signs up a user, posts
 * jobs around a random place through Backend, places the device there with the shadow
 * LocationManager, opens ApplicationActivity or SearchResultActivity and reads rows through the
 * adapter behind the pull-to-refresh list. The helpers share the instance fields: job() reads lat,
 * lon and userId, so signIn (or a direct signUp) must run before the first job() call. Gestures in
 * pull and tap act on the real ListView, while waitUntil and idle come from AppTestBase.
 */
package com.elbevo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevo.android.AppTestBase;
import com.elbevo.android.ApplicationActivity;
import com.elbevo.android.Backend;
import com.elbevo.android.MojobApplication;
import com.elbevo.android.R;
import com.elbevo.android.app.home.JobFeedAdapter;
import com.elbevo.android.app.post.JobDeletePayload;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.app.post.MojobGalleryActivity;
import com.elbevo.android.app.search.SearchActivity;
import com.elbevo.android.app.search.SearchData;
import com.elbevo.android.app.search.SearchResultActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

/** The home feed of nearby jobs, search by category and keyword search. */
public class FeedJobsTest extends AppTestBase {

    final MojobApplication app = (MojobApplication) RuntimeEnvironment.getApplication();
    /**
     * Latitude falls in [-60, 60) and longitude in [-170, 170), so the small northward offsets of
     * job() never cross a pole or the date line; JUnit builds a new instance per test, so each
     * test gets its own place.
     */
    final double lat = -60 + new Random().nextDouble() * 120;
    final double lon = -170 + new Random().nextDouble() * 340;
    String userId;

    /** A job as PostFragment publishes it, north of this test's place by the given degrees. */
    String job(double north, String title, Object... more) throws Exception {
        // Defaults make a plain open job: 12.5 EUR, 86400 s (one day), category 209, not completed
        // or flagged, placed north degrees north of the test's place (0.001 degrees of latitude is
        // about 111 m, shown as "0.1 km").
        JSONObject fields = Backend.json("title", title, "description", "d", "price", 12.5,
                "currency", "EUR", "duration", 86400, "category", 209, "skills", "", "hasPush", false,
                "geo", Backend.geo(lat + north, lon), "userId", userId, "isCompleted", false,
                "isFlagged", false);
        // more holds key/value pairs read two at a time, keys cast to String; put replaces a
        // default of the same key, so job(0.002, "Paint", "price", 0) posts price 0, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            fields.put((String) more[i], more[i + 1]);
        }
        // The objectId is what tests compare with the job id handed to JobDetailActivity, or use
        // to delete the job.
        return Backend.create("Jobs", fields).getString("objectId");
    }

    void signIn() throws Exception {
        // A unique address lets sign-up succeed on every run; its objectId becomes the userId
        // stamped on each later job, which is why cards show "Ann Lee" as poster.
        String email = Backend.unique("feed") + "@example.com";
        userId = Backend.signUp(email, "pw", "Ann", "Lee").getString("objectId");
        // The REST login returns a session token, and become makes that user the current ParseUser
        // in the test's process.
        ParseUser.become(Backend.request("GET", "/parse/login?username=" + email + "&password=pw",
                null, null).getString("sessionToken"));
    }

    /** The tab screen opens on Home, with the device at this test's place. */
    ApplicationActivity openTabs() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled and a last known fix at lat and lon, the app reads the test's place as
        // the device location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The IP lookup of the start answers first, as during the start screen.
        waitUntil("IP location", () -> ParseUtils.isLocationAvailable(app.getMyLocation()));
        return Robolectric.buildActivity(ApplicationActivity.class).setup().get();
    }

    static ListView list(Activity activity, int id) {
        // The id finds the pull-to-refresh wrapper; the ListView inside it holds the header views
        // and job rows.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    static JobFeedAdapter jobs(ListView list) {
        // The ListView wraps the feed adapter in a HeaderViewListAdapter because of its headers,
        // so positions in jobs() start at the first job while ListView positions are shifted by
        // getHeaderViewsCount (see tap).
        return (JobFeedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String card(ListView list, int position) {
        // A fresh row is inflated with no recycled view, and its four texts are joined with "|",
        // e.g. "0.1 km|€ 12.50|Walk dog|Ann Lee, 1 day".
        View row = jobs(list).getView(position, null, list);
        return ((TextView) row.findViewById(R.id.job_distance)).getText() + "|"
                + ((TextView) row.findViewById(R.id.job_price_tag)).getText() + "|"
                + ((TextView) row.findViewById(R.id.job_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.job_poster_duration)).getText();
    }

    static String title(ListView list, int position) {
        return jobs(list).getItem(position).getTitle();
    }

    /** A finger scrolls to the end of the list, then drags on: down reloads, up loads more. */
    static void pull(ListView list, boolean down) {
        // Scrolls 100 px at a time, at most 100 times, until the first row (down) or last row (up)
        // is visible, so the drag starts at the edge where pulling applies.
        for (int i = 0; i < 100 && (down ? list.getFirstVisiblePosition() > 0
                : list.getLastVisiblePosition() < list.getCount() - 1); i++) {
            list.scrollListBy(down ? -100 : 100);
        }
        idle(100);
        // The touches go to the view two levels above the list.
        View ptr = (View) list.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() / 2f;
        int sign = down ? 1 : -1;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Thirty ACTION_MOVE events 20 px apart carry the finger 600 px from the centre, downward
        // when down (sign 1) and upward otherwise, before the lift at 700 ms event time.
        for (int dy = 20; dy <= 600; dy += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y + sign * dy, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + sign * 600, 0));
    }

    static void tap(ListView list, int card) {
        // Selecting row 0 and idling makes getFirstVisiblePosition 0, so the child index below
        // equals the ListView position.
        list.setSelection(0);
        idle(100);
        // card counts jobs from 0; adding the header count gives the ListView position, e.g. card
        // 0 with one header is position 1.
        int position = card + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    @Test
    public void homeListsNearestOpenJobsFiveAtATimeAndOpensTappedJob() throws Exception {
        signIn();
        // These three are nearer than every other job but cancelled, flagged or completed, so none
        // may show and Walk dog at 0.001 comes first.
        job(0.0002, "Cancelled", "isCancelled", true);
        job(0.0003, "Flagged", "isFlagged", true);
        job(0.0004, "Completed", "isCompleted", true);
        String walk = job(0.001, "Walk dog");
        // Price 0 reads "Negotiable", a company job shows its company name in place of the poster,
        // and 604800 s reads "1 week".
        job(0.002, "Paint", "price", 0, "isCompanyJob", true, "companyName", "Acme", "duration", 604800);
        // Jobs 3 to 6 sit 0.003 to 0.006 degrees north, so page one holds Walk dog, Paint and Jobs
        // 3 to 5, leaving Job 6 for the next page.
        for (int i = 3; i <= 6; i++) {
            job(0.001 * i, "Job " + i);
        }
        ApplicationActivity tabs = openTabs();
        ListView feed = list(tabs, R.id.job_feed);
        waitUntil("first page", () -> jobs(feed).getCount() == 5);
        // The card text is awaited apart from the count, since its poster name may fill in after
        // the first page shows.
        waitUntil("poster names", () -> card(feed, 0).equals("0.1 km|€ 12.50|Walk dog|Ann Lee, 1 day"));
        assertEquals("0.2 km|Negotiable|Paint|Acme, 1 week", card(feed, 1));
        // The job has no photo field, so the row is checked for the default picture of its
        // category key, by the resource id its drawable came from.
        ImageView photo = (ImageView) jobs(feed).getView(0, null, feed).findViewById(R.id.job_photo);
        assertEquals(MojobGalleryActivity.GalleryAdapter.getDefaultCategoryPhotoResId("z209-delivery-transportation"),
                shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals("Job 5", title(feed, 4));

        // Pulling up at the bottom appends the next page: Job 6 lands at row 5 while Walk dog
        // stays at row 0.
        pull(feed, false);
        waitUntil("next page", () -> jobs(feed).getCount() > 5);
        assertEquals("Job 6", title(feed, 5));
        assertEquals("Walk dog", title(feed, 0));

        tap(feed, 0);
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(walk, detail.getStringExtra(JobDetailActivity.INENT_KEY_JOB_ID));
    }

    @Test
    public void homeReloadsDropsDeletedJobsFollowsMovesAndStopsRefreshingOffline() throws Exception {
        signIn();
        job(0.001, "Garden");
        ApplicationActivity tabs = openTabs();
        ListView feed = list(tabs, R.id.job_feed);
        waitUntil("feed", () -> jobs(feed).getCount() > 0);
        assertEquals("Garden", title(feed, 0));

        // Pulling down reloads from the first page: a nearer job now comes first.
        String nearer = job(0.0005, "Nearer");
        pull(feed, true);
        waitUntil("reload", () -> jobs(feed).getCount() > 0);
        assertEquals("Nearer", title(feed, 0));
        assertEquals("Garden", title(feed, 1));
        // A reload fetches only the first page, so at most five jobs.
        assertTrue(jobs(feed).getCount() <= 5);

        // A job deleted on its detail screen leaves the list.
        Notify.Data.post(new JobDeletePayload(nearer));
        // Asserted right after the post, with no idling in between.
        assertEquals("Garden", title(feed, 0));

        // Distances follow the device once it has moved more than 500 m, not before.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        // 0.004 degrees is about 445 m, under 500 m, so distances stay measured from the first
        // place and Garden (0.001 north) still reads 0.1 km.
        moved.setLatitude(lat + 0.004);
        moved.setLongitude(lon);
        Notify.Data.post(moved);
        assertTrue(card(feed, 0).startsWith("0.1 km|"));
        // Now the device has moved about 1.22 km; Garden is 0.010 degrees, about 1.11 km, away,
        // shown as "1.1 km".
        moved.setLatitude(lat + 0.011);
        Notify.Data.post(moved);
        assertTrue(card(feed, 0).startsWith("1.1 km|"));

        // Offline, a pull stops spinning and keeps the jobs shown.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device read as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        pull(feed, true);
        idle(200);
        assertFalse(((PullToRefreshListView) tabs.findViewById(R.id.job_feed)).isRefreshing());
        assertEquals("Garden", title(feed, 0));
    }

    /** The device's first fix is unusable (0, 0) and stored; its next, usable fix loads the feed. */
    @Test
    public void homeLoadsOnceAUsableFixFollowsAnUnusableOne() throws Exception {
        signIn();
        job(0.001, "Garden");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A Location with no coordinates set has latitude and longitude 0, the unusable fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        waitUntil("IP location", () -> ParseUtils.isLocationAvailable(app.getMyLocation()));
        ApplicationActivity tabs = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        idle(500);
        // Asks the app to read the device location again, which now yields the (0, 0) fix.
        Notify.Action.post(Action.requestUserLocation);
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // Switching to tab 2 and back to Home gives the feed a chance to load; with only the
        // unusable fix it must stay empty.
        host.setCurrentTab(2);
        host.setCurrentTab(0);
        idle(1000);
        ListView feed = list(tabs, R.id.job_feed);
        assertEquals(0, jobs(feed).getCount());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The usable fix replaces the stored one, and the next location request must load the
        // feed.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Notify.Action.post(Action.requestUserLocation);
        waitUntil("feed", () -> jobs(feed).getCount() > 0);
        assertEquals("Garden", title(feed, 0));
    }

    /** A job that fails to convert is left out: the page's other jobs still show, on Home and in search. */
    @Test
    public void homeAndSearchLeaveOutAJobThatFailsToConvert() throws Exception {
        signIn();
        // Currency "XYZ" is the one meant to fail conversion; Odd is nearer than Garden and in the
        // same category 221, so it would come first in both lists if it were kept.
        String odd = job(0.0005, "Odd", "currency", "XYZ", "category", 221);
        try {
            job(0.001, "Garden", "category", 221);
            ListView feed = list(openTabs(), R.id.job_feed);
            waitUntil("feed", () -> jobs(feed).getCount() > 0);
            assertEquals("Garden", title(feed, 0));

            Intent byCategory = new Intent(app, SearchResultActivity.class).putExtra(
                    SearchData.INENT_KEY_WEBVIEWDATA, JSONParser.toJson(new SearchData("", 221)));
            ListView found = list(Robolectric.buildActivity(SearchResultActivity.class, byCategory).setup().get(),
                    R.id.search_feed);
            waitUntil("results", () -> jobs(found).getCount() > 0);
            assertEquals("Garden", title(found, 0));
        } finally {
            // The finally deletes Odd even when an assertion fails, so it stays out of later
            // category 221 results.
            Backend.request("DELETE", "/parse/classes/Jobs/" + odd, null, null);
        }
    }

    @Test
    public void searchByCategoryListsItsOpenJobsNearestFirstTwentyAtATime() throws Exception {
        signIn();
        // Pets lie 0.001 degrees apart, so a page of 20 holds Pet 1 to Pet 20 and Pet 21 needs a
        // second page.
        for (int i = 1; i <= 21; i++) {
            job(0.001 * i, "Pet " + i, "category", 221);
        }
        // Both are nearer than Pet 1, one in another category and one cancelled, and neither may
        // appear.
        job(0.0001, "Other kind", "category", 220);
        job(0.0002, "Cancelled pet", "category", 221, "isCancelled", true);
        ApplicationActivity tabs = openTabs();
        // Waits until the GPS fix has replaced the IP location, so nearest-first is measured from
        // the test's place.
        waitUntil("device location", () -> app.getMyLocation().getLatitude() == lat);

        shadowOf(tabs).clickMenuItem(R.id.application_action_search);
        Intent toSearch = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), toSearch.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        ListView categories = (ListView) search.findViewById(R.id.search_categories);
        int animals = 0;
        // The categories list is scanned for the animal key to find its position.
        while (!"z221-animal-care".equals(categories.getAdapter().getItem(animals))) {
            animals++;
        }
        // The position is passed as the item id too.
        categories.performItemClick(categories.getAdapter().getView(animals, null, categories), animals, animals);

        Intent toResults = shadowOf(search).getNextStartedActivity();
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, toResults)
                .setup().get();
        assertEquals("Animals", results.getTitle().toString());
        ListView found = list(results, R.id.search_feed);
        waitUntil("results", () -> jobs(found).getCount() == 20);
        assertEquals("Pet 1", title(found, 0));
        assertEquals("Pet 20", title(found, 19));
        pull(found, false);
        waitUntil("more results", () -> jobs(found).getCount() > 20);
        assertEquals("Pet 21", title(found, 20));

        tap(found, 1);
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen must get the id of the second result row.
        assertEquals(jobs(found).getItem(1).getJobId(), detail.getStringExtra(JobDetailActivity.INENT_KEY_JOB_ID));
    }

    static Intent query(String text) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text)
                .setClass(RuntimeEnvironment.getApplication(), SearchResultActivity.class);
    }

    @Test
    public void keywordSearchMatchesTitleOrCompanyInAnyCaseWithinTheChosenCategory() throws Exception {
        // Only a userId for the jobs is needed here; unlike signIn, no session is started.
        userId = Backend.signUp(Backend.unique("kw") + "@example.com", "pw", "Bo", "Ek").getString("objectId");
        String word = Backend.unique("Kw");
        // Of the five jobs, the title holds the word in upper case, the company job holds it only
        // in its company name, one is in category 210, one lacks it and one is flagged.
        job(0, "Fix " + word.toUpperCase() + " bike", "category", 204);
        job(0, "Clean", "category", 204, "isCompanyJob", true, "companyName", word + " AS");
        job(0, word + " elsewhere", "category", 210);
        job(0, "Unrelated", "category", 204);
        job(0, word + " flagged", "category", 204, "isFlagged", true);

        // From the results of a category, a new query searches within it and stays on pulling.
        Intent byCategory = new Intent(app, SearchResultActivity.class).putExtra(
                SearchData.INENT_KEY_WEBVIEWDATA, JSONParser.toJson(new SearchData("", 204)));
        ActivityController<SearchResultActivity> screen =
                Robolectric.buildActivity(SearchResultActivity.class, byCategory).setup();
        ListView found = list(screen.get(), R.id.search_feed);
        waitUntil("category", () -> jobs(found).getCount() > 0);
        // newIntent delivers a query to the already open category screen, whose title becomes the
        // query.
        screen.newIntent(query(word.toLowerCase()));
        assertEquals(word.toLowerCase(), screen.get().getTitle().toString());
        waitUntil("matches", () -> jobs(found).getCount() > 0);
        // Within category 204, only the bike job and the company job match, which makes 2.
        assertEquals(2, jobs(found).getCount());
        // Reloading keeps both the query and the category, so the same two come back.
        pull(found, true);
        waitUntil("matches again", () -> jobs(found).getCount() > 0);
        assertEquals(2, jobs(found).getCount());
        assertTrue(title(found, 0).startsWith("Fix ") || title(found, 1).startsWith("Fix "));

        // From the search box of the categories screen, any category; no match shows the empty view.
        ActivityController<SearchResultActivity> anywhere =
                Robolectric.buildActivity(SearchResultActivity.class, query(word)).setup();
        ListView all = list(anywhere.get(), R.id.search_feed);
        waitUntil("matches anywhere", () -> jobs(all).getCount() > 0);
        // Without a category the 210 job matches too, giving 3; the flagged job stays out.
        assertEquals(3, jobs(all).getCount());
        // No empty view is set until a search has returned nothing.
        assertNull(all.getEmptyView());
        // Appending "x" gives a word that no job contains.
        anywhere.newIntent(query(word + "x"));
        waitUntil("empty view", () -> all.getEmptyView() != null);
        assertEquals(0, jobs(all).getCount());
        assertEquals(View.VISIBLE, all.getEmptyView().getVisibility());
    }
}
