/*
 * Shows the jobs posted by one user, whose Parse object id comes from the fragment arguments, in a
 * pull-to-refresh list ordered newest first. onViewCreated sets up the list and adapter once, then
 * resolves the profile user and passes it to asyncLoad. asyncLoad queries the "Jobs" class, turns
 * the results into MojobData items through readObjectIntoModels and then asks fetchUserNames to
 * add poster names to the same adapter. The retained root view, the adapter and profileUserId are
 * shared by these callbacks and by the onEventMainThread handlers, which remove deleted jobs or
 * clear and reload the list on logout, login and refresh actions.
 */
package com.elbevo.android.app.profile;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elbevo.android.R;
import com.elbevo.android.app.home.JobFeedAdapter;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.post.JobDeletePayload;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.util.ParseUtils;
import com.parse.FindCallback;
import com.parse.GetCallback;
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

public class UserPostedJobsFragment extends BaseFragment {

    private PullToRefreshListView mjobFeed;
    private JobFeedAdapter mAdapter;
    /**
     * Kept across view recreation, so the inflated layout and the list inside it are reused.
     */
    View rootView = null;
    /**
     * Read from the arguments when the view is created, cleared on logout and set to the signed-in
     * user on login; the event handlers compare it with the current user.
     */
    private String profileUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once; on later calls it is detached from its old parent
        // first, because a view that still has a parent cannot be added to a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_posted_jobs, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Because the root view is retained, list setup runs only the first time; later calls only
        // reload the jobs.
        if (mAdapter == null) {
            mjobFeed = (PullToRefreshListView) view.findViewById(R.id.job_feed);
            mjobFeed.setAdapter(mAdapter = new JobFeedAdapter(getActivity().getLayoutInflater()));
            // The empty view is inflated without a parent, so its layout params are set by hand;
            // it starts hidden and the list shows it only when the adapter has no items.
            View emptyView = getActivity().getLayoutInflater().inflate(R.layout.viewlet_empty_view, null);
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            emptyView.setVisibility ( View.GONE );
            ((ViewGroup) mjobFeed.getParent()).addView(emptyView);
            mjobFeed.setEmptyView(emptyView);
            mjobFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item id is cast to int and used as an index into mAdapter, so this
                    // relies on getItemId returning the item's position in JobFeedAdapter.
                    long itemId = parent.getAdapter().getItemId(position);
                    Intent toJobDetail = new Intent(getActivity(), JobDetailActivity.class);
                    toJobDetail.putExtra("JobDetail.Intent.JOB_ID", mAdapter.getItem(((int) itemId)).getJobId());
                    startActivity(toJobDetail);
                }
            });
        }
        // The arguments must be set before the view is created; a null arguments bundle throws
        // here.
        profileUserId = getArguments().getString(UserProfileBundleKeys.PROFILE_USER_ID);
        ParseUser me = ParseUser.getCurrentUser();
        // Looking at your own profile needs no user fetch; any other profile first loads that user
        // in the background.
        if (me != null && me.getObjectId().equals(profileUserId)) {
            asyncLoad(me);
        } else {
            ParseQuery<ParseUser> profileUserQuery = ParseUser.getQuery();
            profileUserQuery.getInBackground(profileUserId, new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    // A failed fetch is only printed, and the list keeps whatever it showed
                    // before.
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        try {
                            asyncLoad(parseUser);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Owners see their own flagged jobs, while other viewers do not. Completed jobs are hidden for
     * both. whereNotEqualTo(true) still matches jobs whose field is missing or false.
     */
    synchronized void asyncLoad(ParseUser user) {
        ParseUser me = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> jobfeedQuery = ParseQuery.getQuery("Jobs");
        jobfeedQuery.whereEqualTo("userId", user.getObjectId());
        if (me != null && me.getObjectId().equals(user.getObjectId())) {
            // user is looking at himself
            jobfeedQuery.whereNotEqualTo("isCompleted", true);
        } else {
            // other user is viewing this persons profile
            jobfeedQuery.whereNotEqualTo("isCompleted", true);
            jobfeedQuery.whereNotEqualTo("isFlagged", true);
        }

        jobfeedQuery.addDescendingOrder("createdAt");
        jobfeedQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> jobs, ParseException e) {
                if (e != null) {
                    log(e.getMessage());
                } else {
                    if (jobs != null) {
                        log("findInBackground counts : " + jobs.size());
                    }
                    // The list may not have been looked up yet. In that case it is found in the
                    // current view, or else in the retained root view. Otherwise the adapter is
                    // attached again only when the list has none or holds a different one.
                    if (mjobFeed == null) {
                        if (getView() == null) {
                            mjobFeed = (PullToRefreshListView) rootView.findViewById(R.id.job_feed);
                        } else {
                            mjobFeed = (PullToRefreshListView) getView().findViewById(R.id.job_feed);
                        }
                        mjobFeed.setAdapter(mAdapter);

                    } else {
                        if (((ListView) mjobFeed.getRefreshableView()).getAdapter() == null ||
                                ((ListView) mjobFeed.getRefreshableView()).getAdapter() != mAdapter) {
                            mjobFeed.setAdapter(mAdapter);
                        }
                    }

                    // A job that fails to convert is left out by readObjectIntoModels; the others
                    // are shown.
                    List<MojobData> added = new ArrayList<>();
                    try {
                        added.addAll(readObjectIntoModels(jobs));
                    } catch (Exception ex) {
                        log(ex.getMessage());
                    }
                    log("readObjectIntoModels counts : " + added.size());
                    // Items are shown before names are known; fetchUserNames fills the names in
                    // afterwards and refreshes the list again.
                    mAdapter.updateItems(added);
                    mAdapter.notifyDataSetChanged();
                    fetchUserNames(jobs);
                }
            }
        });
    }

    /**
     * Builds one MojobData per job, in query order. Distance is measured from the application's
     * last known location. Without a location it is measured from latitude 0, longitude 0, so
     * distances are then not meaningful.
     */
    synchronized List<MojobData> readObjectIntoModels(List<ParseObject> jobs) {
        Location mUserLocation = getBaseActivity().getMojobApplication().getMyLocation();
        if (mUserLocation == null) {
            mUserLocation = new Location("");
            mUserLocation.setLatitude(0);
            mUserLocation.setLongitude(0);
        }
        ParseGeoPoint userGeoPoint = new ParseGeoPoint(mUserLocation.getLatitude(), mUserLocation.getLongitude());
        List<MojobData> list = new ArrayList<>();
        Resources res = rootView.getResources();
        for (ParseObject job : jobs) {
            try {
                MojobData model = new MojobData();
                model.setJobId(job.getObjectId());
                ParseFile cover = job.getParseFile("coverPhoto");
                if (cover != null) {
                    model.setCoverPhotoUrl(job.getParseFile("coverPhoto").getUrl());
                }
                // The stored code is uppercased to match the enum constant names. An unknown or
                // missing code throws, and the catch below leaves this job out.
                model.setCurrency(MojobCurrency.valueOf(job.getString("currency").toUpperCase()));
                model.setDescription(job.getString("description"));
                ParseGeoPoint jobGeo = job.getParseGeoPoint("geo");
                if (jobGeo == null) {
                    model.setDistanceInKm(0);
                } else {
                    // Distance is in kilometres from the job's point to the user's point; a job
                    // without a point shows 0.
                    model.setDistanceInKm(job.getParseGeoPoint("geo").distanceInKilometersTo(userGeoPoint));
                }
                Number price = job.getNumber("price");
                model.setPrice(price.floatValue() <= 0 ? getString(R.string.negotiable) : String.valueOf(price.floatValue()));
                // The numeric price is kept so that the display price can be rebuilt with its
                // currency.
                model.setPriceInNumber(price.floatValue());
                model.setTitle(job.getString("title"));
                model.setUserId(job.getString("userId"));
                model.setDuration(job.getNumber("duration").intValue());
                model.setCategoryIndex(job.getNumber("category").intValue());
                model.setRequiredSkills(job.getString("skills"));
                model.setGeoPoint(job.getParseGeoPoint("geo"));
                // The display text is formatted by getDisplayCurrency from the parsed currency and
                // the numeric price, using the root view's resources.
                model.setPrice(MojobCurrency.getDisplayCurrency(res, model.getCurrency(), model.getPriceInNumber()));
                // Only the assignee's object id is read, so the pointer does not need to be
                // fetched.
                ParseUser assignToUser = (ParseUser) job.getParseObject("assignTo");
                if (assignToUser != null) {
                    model.setAssignToUserId(assignToUser.getObjectId());
                }
                List<String> photoList = new ArrayList<>();
                // Image URLs keep the stored order; a job without images gets an empty list
                // instead of null.
                List<ParseFile> fileList = job.getList("images");
                if (fileList != null && !fileList.isEmpty()) {
                    for (ParseFile file : fileList) {
                        photoList.add(file.getUrl());
                    }
                }
                model.setPhotoUrls(photoList);

                // Company fields are copied only for company jobs, and the logo URL only when it
                // is non-empty.
                if (job.getBoolean("isCompanyJob")) {
                    model.setCompanyJob(true);
                    model.setCompanyName(job.getString("companyName"));
                    model.setCompanyPosition(job.getString("position"));
                    ParseFile companyLogo = job.getParseFile("companyLogo");
                    if (companyLogo != null && !TextUtils.isEmpty(companyLogo.getUrl())) {
                        model.setCompanyLogoUrl(companyLogo.getUrl());
                    }
                }

                list.add(model);
            } catch (RuntimeException ex) {
                // A job that lacks a currency, price, duration or category, or has an unknown
                // currency code, is left out; the other jobs are still shown.
                log(ex.getMessage());
            }
        }
        return list;
    }


    /**
     * Collects the poster ids into a set so that each user is queried once. All jobs here come
     * from one userId query, so the set usually holds a single id.
     */
    void fetchUserNames(List<ParseObject> jobs) {
        Set<String> userIdsOfJob = new HashSet<String>();
        for (ParseObject job : jobs) {
            userIdsOfJob.add(job.getString("userId"));
        }
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("objectId", userIdsOfJob).findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                // An error is only logged; any users returned are still used.
                if (e != null) {
                    log(e.getMessage());
                }
                if (parseUsers != null && !parseUsers.isEmpty()) {
                    for (ParseUser pu : parseUsers) {
                        // Names are keyed by object id so that the adapter can match them to each
                        // job's userId.
                        mAdapter.addUser(pu.getObjectId(),
                                ParseUtils.getDisplayParseName(pu.getString("firstname"),
                                        pu.getString("lastname")));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A deletion is applied only when you are viewing your own profile and the list has been
     * built; other profiles ignore it.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(JobDeletePayload deletePayload) {
        ParseUser me = ParseUser.getCurrentUser();
        if (me != null && me.getObjectId().equals(profileUserId) && mAdapter != null) {
            mAdapter.deleteById(deletePayload.getJobId());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void onEventMainThread(Action action) {
        switch (action) {
            // Clearing the id and removing the argument means a later view creation finds no
            // profile id.
            case Logout:
                if (mAdapter != null) {
                    mAdapter.clearItems();
                    mAdapter.notifyDataSetChanged();
                }
                profileUserId = null;
                getArguments().remove(UserProfileBundleKeys.PROFILE_USER_ID);
                break;
            case Login:
                // Another user's profile keeps that user's jobs.
                if (!TextUtils.isEmpty(profileUserId)) {
                    break;
                }
                ParseUser me = ParseUser.getCurrentUser();
                if (me != null && me.isAuthenticated()) {
                    // After login the own profile switches to the signed-in user's jobs.
                    profileUserId = me.getObjectId();
                    asyncLoad(me);
                    break;
                }
                profileUserId = null;
                // not logged in: fall through to clear the list

            case RefreshMyJobs:
            // Both refresh actions, and a login without an authenticated user, clear the list and
            // reload it. Your own profile is reloaded directly; another user's profile is reloaded
            // after fetching that user. With no profile id, nothing is reloaded. None of this
            // happens before the adapter exists.
            case RefreshProfileJobs:
                if (mAdapter != null) {
                    mAdapter.clearItems();
                    mAdapter.notifyDataSetChanged();
                    // The me declared in the Login case is in scope for the whole switch, so it is
                    // reassigned here rather than declared again.
                    me = ParseUser.getCurrentUser();
                    if (me != null && me.getObjectId().equals(profileUserId)) {
                        asyncLoad(me);
                    } else {
                        if (!TextUtils.isEmpty(profileUserId)) {
                            ParseQuery<ParseUser> profileUserQuery = ParseUser.getQuery();
                            profileUserQuery.getInBackground(profileUserId, new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    if (e != null) {
                                        log(e.getMessage());
                                    } else {
                                        asyncLoad(parseUser);
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
}
