/*
 * Lists one profile user's jobs from the Parse "Jobs" class in a pull-to-refresh list and keeps
 * that list in step with event-bus actions. onViewCreated builds the list, adapter and empty view
 * once and picks the user: the signed-in user object when the profile is theirs, otherwise a user
 * fetched by id. loadMyCompletedJobs runs an OR query, turns each result into a MojobData through
 * readObjectIntoModels and replaces the adapter's items. fetchUserNames then adds the assigned
 * users' display names in a second background query. The adapter, list and root view live in
 * fields that outlive view recreation, so later callbacks and events reuse them.
 */
package com.elbevo.android.app.profile;

import android.content.Intent;
import android.content.res.Resources;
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
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.post.JobDeletePayload;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.util.JSONParser;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment to show all completed jobs of one user profile
 */
public class UserCompletedJobsFragment extends BaseFragment {

	/**
	 * Created once in onViewCreated; together with mjobFeed it marks the list setup as done, and
	 * every loader and event handler writes rows into this one adapter.
	 */
	private CompletedJobsAdapter mAdapter;
	private PullToRefreshListView mjobFeed;
	/**
	 * Profile id taken from the arguments; compared with the signed-in user's id to choose between
	 * the local user object and a fetch by id, and nulled on logout.
	 */
	private String profileUserId;

    /**
     * The inflated view is cached so onCreateView returns the same view each time, and loaders
     * fall back to it when getView() is null.
     */
    View rootView = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // A view can have only one parent, so a cached view still attached to its old container is
	    // detached first; otherwise adding it to the new container would throw.
	    if(rootView == null) {
	        rootView = inflater.inflate(R.layout.fragment_user_completed_jobs, container,
					false);
	    } else if (rootView.getParent() != null) {
	        ((ViewGroup)rootView.getParent()).removeView(rootView);
	    }
	    return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cached view already holds the list and empty view, so running the setup again would
		// add a second empty view and start another load.
		if (mAdapter != null && mjobFeed != null) {
			// nothing to do since retained
			return;
		}
		
		PullToRefreshListView jobfeed = (PullToRefreshListView) view
				.findViewById(R.id.job_feed);

		jobfeed.setAdapter(mAdapter = new CompletedJobsAdapter(getActivity()
				.getLayoutInflater()));

		mjobFeed = jobfeed;

		// Inflated with no root, so the layout params are set by hand; it starts GONE and
		// setEmptyView lets the list show it only while the adapter is empty.
		View emptyView = getActivity().getLayoutInflater().inflate(
				R.layout.viewlet_empty_view, null);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setVisibility(View.GONE);

		((ViewGroup) jobfeed.getParent()).addView(emptyView);

		jobfeed.setEmptyView(emptyView);

		jobfeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item id reported by the list's adapter, not the raw position, is cast to int
				// and used as an index into mAdapter, so a row's id has to equal its index there.
				long itemId = parent.getAdapter().getItemId(position);
				Intent gotoJob = new Intent(getActivity(),
						JobDetailActivity.class);
				gotoJob.putExtra("JobDetail.Intent",
						JSONParser.toJson(mAdapter.getItem((int) itemId)));
				getActivity().startActivity(gotoJob);
			}
		});

		// When the signed-in, authenticated user owns this profile, that user object is used
		// directly; any other id is fetched first, and a failed fetch is only printed, leaving the
		// list empty.
		profileUserId = getArguments().getString(UserProfileBundleKeys.PROFILE_USER_ID);

		ParseUser parseUser = ParseUser.getCurrentUser();
		boolean isCurrentUserValid = parseUser != null
				&& parseUser.isAuthenticated();
		if (isCurrentUserValid
				&& parseUser.getObjectId().equals(profileUserId)) {
			loadMyCompletedJobs(parseUser);
		} else {
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.getInBackground(profileUserId, new GetCallback<ParseUser>() {

				@Override
				public void done(ParseUser object, ParseException e) {
					if (e != null) {
						e.printStackTrace();
					} else {
						loadMyCompletedJobs(object);
					}
				}
			});
		}
	}

	/**
	 * Matches jobs whose assignTo pointer is this user, in any completion state, or jobs whose
	 * userId string is this user's id and that are completed; the newest createdAt comes first.
	 * The callback runs later, so synchronized only covers building and sending the query.
	 */
	synchronized void loadMyCompletedJobs(final ParseUser me) {
		ParseQuery<ParseObject> jobAssignedToMe = ParseQuery.getQuery("Jobs");
		jobAssignedToMe.whereEqualTo("assignTo", me);
		ParseQuery<ParseObject> myJobAssignedToOthers = ParseQuery
				.getQuery("Jobs");
		myJobAssignedToOthers.whereEqualTo("userId", me.getObjectId());
		myJobAssignedToOthers.whereEqualTo("isCompleted", true);

		ParseQuery<ParseObject> rQuery = ParseQuery.or(Arrays.asList(
				jobAssignedToMe, myJobAssignedToOthers));

		rQuery.addDescendingOrder("createdAt");
		rQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> jobs, ParseException e) {
				if (e != null) {
					e.printStackTrace();
				} else {
					log("findInBackground counts : " + jobs.size());
					// When mjobFeed was never set, the list is looked up in getView(), or in the
					// cached rootView if the fragment has no view now, and bound to mAdapter.
					if (mjobFeed == null) {
						View pRootView = getView() == null ? rootView
								: getView();
						PullToRefreshListView jobfeed = (PullToRefreshListView) pRootView
								.findViewById(R.id.job_feed);

						jobfeed.setAdapter(mAdapter);
						mjobFeed = jobfeed;
					} else {
						// The adapter is rebound only when the list has none or holds a different
						// one, so the usual reload keeps the existing binding.
						if (((ListView) mjobFeed.getRefreshableView())
								.getAdapter() == null
								|| ((ListView) mjobFeed.getRefreshableView())
										.getAdapter() != mAdapter) {
							mjobFeed.setAdapter(mAdapter);
						}
					}

					List<MojobData> jobList = new ArrayList<MojobData>();
					// A job that fails to convert is left out by readObjectIntoModels; the others
					// are shown.
					try {
						// readObjectIntoModels returns an empty list when the fragment has no
						// activity or no rootView, and the adapter then receives no rows.
						jobList.addAll(readObjectIntoModels(jobs));
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					mAdapter.updateItems(jobList);
					mAdapter.notifyDataSetChanged();

					// The raw ParseObjects are passed because the assignTo pointers are read from
					// them, not from the models.
					fetchUserNames(jobs);
				}
			}
		});
	}

	/**
	 * Each job is converted on its own inside a try, so one bad record drops only that job. The
	 * locals are declared once and overwritten for every item.
	 */
	synchronized List<MojobData> readObjectIntoModels(List<ParseObject> objects) {
		if (getActivity() == null
				|| rootView == null) {
			return Collections.emptyList();
		}

		List<MojobData> itemMojobs = new ArrayList<MojobData>();
		Resources res = rootView.getResources();
		String mJobTitle;
		String mDescription;
		String mCoverPhotoUrl;
		float mJobPriceInNumber = 0;
		String mJobPrice;
		String mPosterId;
		String mSkillRequired;
		int mJobDurationInDay = 0;
		int mCategory = 0;
		String mObjectId;
		boolean mHasRate;
		boolean mCompleted;
		boolean mCancelled;
		Date mCompletedDate;
		String mAssignedToId;
		MojobCurrency mCurrency;
		ParseGeoPoint mGeoPoint;
		String mFeedbackComment;
		boolean mFeedbackPositive;
		List<String> mPhotoUrls;

		for (ParseObject item : objects) {
			try {
				MojobData mojob = new MojobData();

				mObjectId = item.getObjectId();

				mojob.setJobId(mObjectId);

				// Without a cover file the model's cover URL is simply not set.
				ParseFile coverPhoto = item.getParseFile("coverPhoto");
				if (coverPhoto != null) {
					mCoverPhotoUrl = item.getParseFile("coverPhoto").getUrl();
					mojob.setCoverPhotoUrl(mCoverPhotoUrl);
				}

				// currency must be present and match a MojobCurrency constant once upper-cased;
				// otherwise this throws and the catch below leaves this job out.
				mojob.setCurrency(MojobCurrency.valueOf(item.getString("currency").toUpperCase()));

				mDescription = item.getString("description");
				mojob.setDescription(mDescription);

				Number jobprice = item.getNumber("price");
				// A price of zero or less gives the negotiable text, and 25.5 gives "25.5". This
				// text is replaced further down by getDisplayCurrency's result.
				mJobPrice = (jobprice.floatValue() <= 0) ? getString(R.string.negotiable)
						: String.valueOf(jobprice.floatValue());

				mojob.setPrice(mJobPrice);

				// The raw number is kept as it is, including zero or negative values, and
				// getDisplayCurrency formats it below.
				mJobPriceInNumber = jobprice.floatValue();
				mojob.setPriceInNumber(mJobPriceInNumber);

				mJobTitle = item.getString("title");
				mojob.setTitle(mJobTitle);

				mPosterId = item.getString("userId");
				mojob.setUserId(mPosterId);

				Number duration = item.getNumber("duration");
				mJobDurationInDay = duration.intValue();
				mojob.setDuration(mJobDurationInDay);

				Number category = item.getNumber("category");
				mCategory = category.intValue();
				mojob.setCategoryIndex(mCategory);

				mSkillRequired = item.getString("skills");
				mojob.setRequiredSkills(mSkillRequired);

				mGeoPoint = item.getParseGeoPoint("geo");
				mojob.setGeoPoint(mGeoPoint);

				// Reads the currency and numeric price set above, so it must stay after both.
				mojob.setPrice(MojobCurrency.getDisplayCurrency(res,
						mojob.getCurrency(), mojob.getPriceInNumber()));
				// Only the pointer's object id is read, so the assigned user does not need to be
				// fetched here.
				ParseUser assignedTo = (ParseUser) item.getParseObject("assignTo");
				if (assignedTo != null) {
					mAssignedToId = assignedTo.getObjectId();
					mojob.setAssignToUserId(mAssignedToId);
				}

				mHasRate = item.getBoolean("hasRate");
				mojob.setHasRate(mHasRate);

				mFeedbackPositive = item.getBoolean("isPositive");
				mojob.setFeedbackPositive(mFeedbackPositive);

				mFeedbackComment = item.getString("feedbackComment");
				mojob.setFeedbackComment(mFeedbackComment);

				mCompleted = item.getBoolean("isCompleted");
				mojob.setCompleted(mCompleted);

				// With no completedDate the job's createdAt is used instead, so every model gets a
				// date.
				mCompletedDate = item.getDate("completedDate");
				if (mCompletedDate == null) {
					mCompletedDate = item.getCreatedAt();
					mojob.setCompletedDate(mCompletedDate);
				} else {
					mojob.setCompletedDate(item.getDate("completedDate"));
				}

				mCancelled = item.getBoolean("isCancelled");
				mojob.setCancelled(mCancelled);

				// A new list is made for each job and stays empty when "images" is absent or
				// empty.
				mPhotoUrls = new ArrayList<String>();
				List<ParseFile> files = item.getList("images");
				if (files != null && !files.isEmpty()) {
					for (ParseFile file : files) {
						mPhotoUrls.add(file.getUrl());
					}
				}
				mojob.setPhotoUrls(mPhotoUrls);

				// company profile
				if (item.getBoolean("isCompanyJob")) {
					mojob.setCompanyJob(true);
					mojob.setCompanyName(item.getString("companyName"));
					mojob.setCompanyPosition(item.getString("position"));
					ParseFile logo = item.getParseFile("companyLogo");
					if (logo != null && !TextUtils.isEmpty(logo.getUrl())) {
						mojob.setCompanyLogoUrl(logo.getUrl());
					}
				}

				itemMojobs.add(mojob);
			} catch (RuntimeException e) {
				// A job that lacks a currency, price, duration or category, or has an unknown
				// currency code, is left out; the other jobs are still shown.
				e.printStackTrace();
			}
		}

		return itemMojobs;
	}

	/*
	 * Fetch and bind firstname and lastname of assigned users for view holder
	 */
	void fetchUserNames(List<ParseObject> originalJobs) {
		// The set removes duplicate ids: five jobs assigned to the same two users give a query for
		// two ids.
		Set<String> userIds = new HashSet<String>();
		for (ParseObject item : originalJobs) {
			// collect assigned user ids
			ParseUser assignedTo = (ParseUser) item.getParseObject("assignTo");
			if (assignedTo != null) {
				userIds.add(assignedTo.getObjectId());
			}
		}

		ParseQuery<ParseUser> findUsers = ParseUser.getQuery();
		findUsers.whereContainedIn("objectId", userIds).findInBackground(
				new FindCallback<ParseUser>() {

					@Override
					public void done(List<ParseUser> users, ParseException e) {
						if (e != null) {
							e.printStackTrace();
						}

						if (users != null && !users.isEmpty()) {
							log("get all users: " + users.size());
							// Each name is stored under the user's object id, and the list
							// refreshes once after the loop.
							for (ParseUser user : users) {
								mAdapter.addUser(user.getObjectId(),
										ParseUtils
												.getDisplayParseName(
														user.getString("firstname"),
														user.getString("lastname")));
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * A deleted job is removed only while the signed-in user views their own profile; any other
	 * profile's list stays as it is.
	 */
	public void onEventMainThread(JobDeletePayload deletePayload) {
		ParseUser parseUser = ParseUser.getCurrentUser();
		if (parseUser != null && parseUser.isAuthenticated()
				&& parseUser.getObjectId().equals(profileUserId)
				&& mAdapter != null) {
			mAdapter.deleteById(deletePayload.getJobId());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onEventMainThread(Action action) {
		switch (action) {
		case Logout:
			if (mAdapter != null) {
				mAdapter.clearItems();
				mAdapter.notifyDataSetChanged();
			}
			
			// The id is also removed from the arguments, so a recreated view reads no id and a
			// later Login event can adopt the new user.
			profileUserId = null;
			getArguments().remove(UserProfileBundleKeys.PROFILE_USER_ID);
			break;
		// A profile id cleared by Logout lets the newly signed-in user's own jobs load here.
		case Login:
			// Another user's profile keeps that user's jobs.
			if (!TextUtils.isEmpty(profileUserId)) {
				break;
			}
			ParseUser parseUser = ParseUser.getCurrentUser();
			if ((parseUser != null) && parseUser.isAuthenticated()) {
				profileUserId = parseUser.getObjectId();
				loadMyCompletedJobs(parseUser);
				break;
			}
			// No authenticated user: the id stays null and the refresh branch runs with it.
			profileUserId = null;
			// falls through to reload the list
		case RefreshMyJobs:
		case RefreshProfileJobs:
			// Runs only once the adapter exists; the list is cleared first and then reloaded along
			// the same two paths as onViewCreated.
			if (mAdapter != null) {
				mAdapter.clearItems();
				mAdapter.notifyDataSetChanged();
				ParseUser currentUser = ParseUser.getCurrentUser();
				boolean isCurrentUserValid = currentUser != null
						&& currentUser.isAuthenticated();
				if (isCurrentUserValid
						&& currentUser.getObjectId().equals(profileUserId)) {
					loadMyCompletedJobs(currentUser);
				} else {
					ParseQuery<ParseUser> query = ParseUser.getQuery();
					query.getInBackground(profileUserId,
							new GetCallback<ParseUser>() {

								@Override
								public void done(ParseUser object,
										ParseException e) {
									if (e != null) {
										e.printStackTrace();
									} else {
										loadMyCompletedJobs(object);
									}
								}
							});
				}
			}
			break;
		case RefreshMeProfile:
		default:
			break;
		}
	}
}
