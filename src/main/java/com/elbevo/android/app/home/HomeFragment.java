/*
 * Shows a pull-to-refresh feed of open jobs, loaded from the Parse "Jobs" class in pages of at
 * most five. Each query skips cancelled, flagged and completed jobs and any job already in the
 * adapter. Pulling up therefore appends the next unseen page, while a reload first clears the
 * adapter. Results are converted to MojobData models, then the posters' display names are fetched
 * in a second query. The user location arrives through onEventMainThread(Location), and reloads
 * are usually requested by posting RefreshJobListing, which onEventMainThread(Action) handles. A
 * Timer keeps requesting a refresh while the feed is empty and stops once a page arrives.
 * mUserLocation, mAdapter and mjobFeed are shared by the UI callbacks, query callbacks and timer.
 */
package com.elbevo.android.app.home;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.elbevo.android.R;
import com.elbevo.android.app.post.JobDeletePayload;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.NetworkConnectivityUtils;
import com.elbevo.android.util.ParseUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment {
    /**
     * Page size for every jobs query, both for reloads and for loading more.
     */
    private static final int REQUEST_LIMIT = 5;
    private View rootView;
    private PullToRefreshListView mjobFeed;
    private JobFeedAdapter mAdapter;
    /**
     * Created once per fragment. After stopTimer it becomes null and is never recreated, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private Timer mJobListingTimer = new Timer();
    private Location mUserLocation;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_name);
        // The inflated root view is kept and reused when the view is recreated. Before it is
        // returned it must be detached from its old parent, because Android does not let a View be
        // added to a second parent.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        // ensure to begin when there is user geopoint
        try {
            // If the lookup throws, mUserLocation keeps whatever value it had before.
            mUserLocation = getBaseActivity().getMojobApplication().getUserGeoLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isUserLocationAvailable = ParseUtils.isLocationAvailable(mUserLocation);
        // Loads immediately only when a usable location is known and the feed is empty. Otherwise
        // loading waits for a location event or for the timer.
        if (isUserLocationAvailable && mjobFeed != null && mAdapter.isEmpty()) {
            asyncReload();
        }

        // show fast reloading at the beginning
        setupTimer();
    }

    void setupViews(View view) {
        // Runs only the first time, so the reused root view keeps its existing adapter and loaded
        // items.
        if (mjobFeed == null && mAdapter == null) {
            PullToRefreshListView jobfeed = (PullToRefreshListView) view.findViewById(R.id.job_feed);
            jobfeed.setShowIndicator(false);

            fixHeaderFooter(jobfeed);

            mjobFeed = jobfeed;
            jobfeed.setAdapter(mAdapter = new JobFeedAdapter(getActivity().getLayoutInflater()));

            jobfeed.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    fixHeaderFooter(refreshView);
                    asyncReload();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    fixHeaderFooter(refreshView);
                    asyncLoadMore();
                }

            });
            jobfeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts the list's header rows. The row's item id, taken from the
                    // list's own wrapping adapter, is instead cast to an index into mAdapter.
                    long itemId = parent.getAdapter().getItemId(position);
                    Intent toJobDetail = new Intent(getActivity(), JobDetailActivity.class);
                    toJobDetail.putExtra("JobDetail.Intent.JOB_ID", mAdapter.getItem((int) itemId).getJobId());
                    startActivity(toJobDetail);
                }
            });
        }
    }

    /**
     * Expects the loading layout's first child to be a ViewGroup whose children are, in order, the
     * image FrameLayout and the text LinearLayout; another structure throws ClassCastException.
     * The text is hidden and the images are centred.
     */
    void fixHeaderLoadingLayout(LoadingLayout loadingLayout) {
        ViewGroup internalLayout = (ViewGroup) loadingLayout.getChildAt(0);
        FrameLayout imagesWrapper = (FrameLayout) internalLayout.getChildAt(0);
        LinearLayout textWrapper = (LinearLayout) internalLayout.getChildAt(1);
        textWrapper.setVisibility(View.GONE);

        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(imagesWrapper.getLayoutParams());
        newParams.gravity = Gravity.CENTER;
        imagesWrapper.setLayoutParams(newParams);
    }

    /**
     * Depth-first walk that fixes every LoadingLayout found. It does not descend into a
     * LoadingLayout itself.
     */
    void fixRecursively(ViewGroup group) {
        int size = group.getChildCount();
        for (int i = 0; i < size; i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof LoadingLayout) {
                fixHeaderLoadingLayout((LoadingLayout) childView);
            } else if (childView instanceof ViewGroup) {
                fixRecursively((ViewGroup) childView);
            }
        }
    }

    void fixHeaderFooter(ViewGroup jobfeed) {
        fixRecursively(jobfeed);
    }

    void asyncReload() {
        // With no activity attached the connectivity check is skipped and the location branch is
        // tried.
        if (getBaseActivity() != null && !NetworkConnectivityUtils.isConnectedToNetwork(getBaseActivity().getApplicationContext())) {
            stopPullToRefresh();
            Notify.Action.post(Action.NetWorkDisconnected);
        } else if (mUserLocation != null && ParseUtils.isLocationAvailable(mUserLocation)) {
            // The adapter is cleared before the query because asyncLoad excludes the adapter's job
            // ids. An empty adapter makes the query return the first page again.
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();

            asyncLoad(mUserLocation);
        } else {
            stopPullToRefresh();

            log("requestUserLocation...");
            Notify.Action.post(Action.requestUserLocation);
        }
    }

    void asyncLoadMore() {
        if (getBaseActivity() != null && !NetworkConnectivityUtils.isConnectedToNetwork(getBaseActivity().getApplicationContext())) {
            stopPullToRefresh();
            Notify.Action.post(Action.NetWorkDisconnected);
        } else {
            // No location check here: asyncLoad falls back to the app location and asks for the
            // user location when needed.
            asyncLoad(mUserLocation);
        }
    }

    void asyncLoad(Location location) {
        log("asyncLoad location: " + location);
        if (getBaseActivity() == null) {
            stopPullToRefresh();
            return;
        }

        // Fallback coordinates from the application, used when the given location is not
        // available.
        Location myLoc = getBaseActivity().getMojobApplication().getMyLocation();
        // fallback when the given location is unavailable
        double longitude = myLoc.getLongitude();
        double latitude = myLoc.getLatitude();

        if (ParseUtils.isLocationAvailable(location)) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();

            log("query with location:" + location);
        } else {
            Notify.Action.post(Action.requestUserLocation);
        }

        ParseQuery<ParseObject> jobFeedQuery = ParseQuery.getQuery("Jobs");
        // Long.MAX_VALUE kilometres is far beyond any distance on Earth, so this sets the
        // reference point without limiting the range.
        jobFeedQuery.whereWithinKilometers("geo", new ParseGeoPoint(latitude, longitude), Long.MAX_VALUE);
        jobFeedQuery.whereNotEqualTo("isCancelled", true);
        jobFeedQuery.whereNotEqualTo("isFlagged", true);
        jobFeedQuery.whereNotEqualTo("isCompleted", true);
        // Excludes jobs already shown, so each call returns up to five jobs not yet in the feed.
        jobFeedQuery.whereNotContainedIn("objectId", mAdapter.getJobIds());

        // limit the page size
        jobFeedQuery.setLimit(REQUEST_LIMIT);

        jobFeedQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On failure the spinner stops, an empty feed schedules another reload, and an
                // error dialog appears if an activity is still attached.
                if (e != null) {
                    e.printStackTrace();
                    stopPullToRefresh();
                    alwaysEnsureReload();

                    BaseActivity baseActivity = getBaseActivity();
                    if (baseActivity != null) {
                        baseActivity.showAlertInformDialog(baseActivity.getString(R.string.common_error));
                    }
                } else {
                    log("findInBackground counts : " + objects.size());
                    // Any non-empty page ends the polling started by setupTimer.
                    if (!objects.isEmpty()) {
                        // cancel the job-listings timer
                        stopTimer();
                    }

                    List<MojobData> items = new ArrayList<>();
                    try {
                        // A job that fails to convert is left out by readObjectIntoModels. The
                        // adapter update and the name fetch below still run.
                        items.addAll(readObjectIntoModels(objects));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    mAdapter.addItems(items);
                    mAdapter.notifyDataSetChanged();

                    // Names are fetched for every returned object, including jobs that failed to
                    // convert.
                    fetchUserNames(objects);

                    stopPullToRefresh();
                    // If the feed is still empty after this page, another reload is scheduled 500
                    // ms later.
                    alwaysEnsureReload();
                }
            }
        });
    }

    void fetchUserNames(List<ParseObject> jobs) {
        // prepare the user-ids to find their names
        Set<String> userIdsOfJob = new HashSet<>();

        for (ParseObject job : jobs) {
            // The set removes duplicate posters; a job without "userId" adds null.
            userIdsOfJob.add(job.getString("userId"));
        }

        // find their names
        ParseUser.getQuery().whereContainedIn("objectId", userIdsOfJob).findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }

                // objects may be null when the query failed, hence the check after the error is
                // logged.
                if (objects != null && !objects.isEmpty()) {
                    log("get all users: " + objects.size());
                    for (ParseUser user : objects) {
                        mAdapter.addUser(user.getObjectId(),
                                ParseUtils.getDisplayParseName(user.getString("firstname"), user.getString("lastname")));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Converts the fetched job objects into feed models.
     */
    List<MojobData> readObjectIntoModels(List<ParseObject> jobs) {
        // Without a usable user location, the app's fallback location is stored in mUserLocation.
        // The field keeps that value afterwards, and distances are measured from it.
        if (mUserLocation == null || !ParseUtils.isLocationAvailable(mUserLocation)) {
            mUserLocation = getBaseActivity().getMojobApplication().getMyLocation();
        }
        ParseGeoPoint userGeoPoint = new ParseGeoPoint(mUserLocation.getLatitude(), mUserLocation.getLongitude());

        List<MojobData> jobsModel = new ArrayList<>();

        Resources res = null;
        // getView() is null once the view is destroyed, so resources come from the retained root
        // view instead.
        if (getView() == null) {
            res = rootView.getResources();
        } else {
            res = getView().getResources();
        }

        for (ParseObject job : jobs) {
            try {
                MojobData model = new MojobData();
                model.setJobId(job.getObjectId());

                // optional cover photo
                ParseFile photo = job.getParseFile("coverPhoto");
                if (photo != null) {
                    model.setCoverPhotoUrl(job.getParseFile("coverPhoto").getUrl());
                }

                // The stored code is upper-cased to match the enum constant name. An unknown code
                // throws IllegalArgumentException and leaves this job out.
                model.setCurrency(MojobCurrency.valueOf(job.getString("currency").toUpperCase()));
                model.setDescription(job.getString("description"));
                // Straight-line distance from the user's point to the job's "geo" point, in
                // kilometres.
                model.setDistanceInKm(job.getParseGeoPoint("geo").distanceInKilometersTo(userGeoPoint));

                // Price, duration, category and geo are assumed present. A missing one throws
                // NullPointerException and leaves this job out.
                Number price = job.getNumber("price");
                // This text is replaced in every case by the currency display set below. Only
                // priceInNumber from these lines is used for it.
                model.setPrice(price.floatValue() <= 0.0f ? getString(R.string.negotiable) : String.valueOf(price.floatValue()));
                model.setPriceInNumber(price.floatValue());
                model.setTitle(job.getString("title"));
                model.setUserId(job.getString("userId"));
                model.setDuration(job.getNumber("duration").intValue());
                model.setCategoryIndex(job.getNumber("category").intValue());
                model.setRequiredSkills(job.getString("skills"));
                model.setGeoPoint(job.getParseGeoPoint("geo"));

                // display price with currency
                model.setPrice(MojobCurrency.getDisplayCurrency(res, model.getCurrency(), model.getPriceInNumber()));

                // The "assignTo" pointer is cast to ParseUser; a pointer of another class throws
                // ClassCastException, which the catch below turns into a skipped job.
                ParseUser assignTo = (ParseUser) job.getParseObject("assignTo");
                if (assignTo != null) {
                    model.setAssignToUserId(assignTo.getObjectId());
                }

                List<String> photoUrls = new ArrayList<>();
                List<ParseFile> files = job.getList("images");

                if (files != null && !files.isEmpty()) {
                    for (ParseFile file : files) {
                        photoUrls.add(file.getUrl());
                    }
                }
                model.setPhotoUrls(photoUrls);

                // Parse returns false for a missing boolean, so jobs without the flag are treated
                // as personal jobs.
                if (job.getBoolean("isCompanyJob")) {
                    model.setCompanyJob(true);

                    model.setCompanyName(job.getString("companyName"));
                    model.setCompanyPosition(job.getString("position"));

                    ParseFile companyLogo = job.getParseFile("companyLogo");
                    // A logo URL is set only when the file exists and has a non-empty URL.
                    if (companyLogo != null && !TextUtils.isEmpty(companyLogo.getUrl())) {
                        model.setCompanyLogoUrl(companyLogo.getUrl());
                    }
                }

                jobsModel.add(model);
            } catch (RuntimeException e) {
                // A job that fails to convert is left out; the page's other jobs are still shown.
                e.printStackTrace();
            }
        }

        return jobsModel;
    }

    void stopTimer() {
        // Idempotent: after the first call the field is null and later calls do nothing.
        if (mJobListingTimer != null) {
            try {
                mJobListingTimer.cancel();
                mJobListingTimer = null;
                log("the job refreshing timer is cancelled.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setupTimer() {
        // Does nothing once stopTimer has run, so polling cannot restart in this fragment
        // instance.
        if (mJobListingTimer != null) {
            mJobListingTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    BaseActivity baseActivity = getBaseActivity();
                    // Runs on the Timer's background thread, not the main thread. When no activity
                    // is attached, the check is treated as connected.
                    if (baseActivity == null || NetworkConnectivityUtils.isConnectedToNetwork(baseActivity.getApplicationContext())) {
                        if (mUserLocation != null && ParseUtils.isLocationAvailable(mUserLocation)) {
                            if (!mAdapter.isEmpty()) {
                                // A non-empty feed ends the polling; an empty one requests a
                                // refresh through the event bus.
                                stopTimer();
                            } else {
                                startPullToRefresh();
                            }
                        }
                    }
                }
            }, 5000, 4000);
        }
    }

    public synchronized void onEventMainThread(Location location) {
        boolean isLocationAvailable = ParseUtils.isLocationAvailable(location);
        if (isLocationAvailable) {
            // The first usable location is stored and starts loading if the feed is empty. Later
            // locations never replace it.
            if (mUserLocation == null || !ParseUtils.isLocationAvailable(mUserLocation)) {
                mUserLocation = location;

                // begin loading
                if (mAdapter != null && mAdapter.isEmpty()) {
                    startPullToRefresh();
                }
            } else {
                float distance = location.distanceTo(mUserLocation);
                // Proximity updates only after a move of at least 500.5 m from the stored
                // location. For example, 600 m gives 100 and updates; 400 m gives -100 and is
                // ignored.
                float movedDistance = distance - 500; // offset 500 meter before proceed
                if (movedDistance >= 0.5f) {
                    // only update adapter
                    if (mAdapter != null) {
                        // Only the adapter's distances change; mUserLocation is not updated, so
                        // later moves are measured from the same first location.
                        mAdapter.updateProximity(location);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public synchronized void onEventMainThread(JobDeletePayload deletePayload) {
        // sync the jobListings by this action
        if (mAdapter != null) {
            // Removes a job deleted elsewhere so it vanishes from the feed without a reload.
            mAdapter.deleteById(deletePayload.getJobId());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void onEventMainThread(Action action) {
        switch (action) {
        case RefreshJobListing:
        case RefreshMyJobs:
            if (!mAdapter.isEmpty()) {
                stopTimer();
            }

            // No new load starts while a refresh is already running.
            if (mjobFeed != null && !mjobFeed.isRefreshing()) {
                // After 100 ms, a non-empty feed is cleared and reloaded without the spinner. An
                // empty feed shows the spinner and reloads.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mAdapter != null && !mAdapter.isEmpty()) {
                            // ensure adapter-data and UI binding by adapter methods
                            mAdapter.clearItems();
                            mAdapter.notifyDataSetChanged();

                            // The adapter is already cleared, so this loads the first page again
                            // without the pull spinner.
                            asyncLoad(mUserLocation);
                        } else {
                            mjobFeed.setRefreshing();
                            // The library's setRefreshing only shows the spinner; it does not
                            // call the pull-down listener.
                            asyncReload();
                        }
                    }
                }, 100);
            }
            break;
        case Login:
        case VisitAsGuestUser:
            // After login or guest entry, a feed that is still empty is reloaded.
            alwaysEnsureReload();
            break;
        case NetWorkConnected:
            // Reconnecting is turned into a RefreshJobListing event, which this same method
            // handles.
            Notify.Action.post(Action.RefreshJobListing);
            break;
        default:
            break;
        }
    }

    /**
     * Called after each finished load. An empty feed keeps scheduling reloads 500 ms apart until
     * items arrive or a reload fails to start.
     */
    synchronized void alwaysEnsureReload() {
        if (mAdapter != null && mAdapter.isEmpty()) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    asyncReload();
                }
            }, 500);
        }
    }

    /**
     * subscription is in the method of onEventMainThread(final {@link Action}) and
     * onEventMainThread(final {@link Location})
     */
    synchronized void startPullToRefresh() {
        // Loading is triggered indirectly by posting RefreshJobListing, and nothing is posted
        // while a refresh is already running.
        if (mjobFeed != null && !mjobFeed.isRefreshing()) {
            Notify.Action.post(Action.RefreshJobListing);
        }
    }

    synchronized void stopPullToRefresh() {
        if (mjobFeed != null) {
            // The spinner is closed 100 ms later on the calling thread's Looper, which is the main
            // thread for callers that run there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mjobFeed.onRefreshComplete();
                }
            }, 100);
        }
    }
}
