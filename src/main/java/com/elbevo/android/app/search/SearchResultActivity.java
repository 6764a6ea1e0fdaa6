/*
 * Shows jobs from the Parse "Jobs" class that match either a category index or a typed keyword, in
 * a pull-to-refresh list. The launching intent decides the mode: an ACTION_SEARCH intent carries
 * the keyword, and any other intent carries SearchData JSON with the category index. Pull gestures
 * re-read getIntent() to repeat the same search. Each query excludes the job ids the adapter
 * already holds, so pulling up appends the next page, while pulling down first clears the adapter
 * and starts again. Results become MojobData models, a second query fills in poster names by user
 * id, and location updates refresh the shown distances.
 */
package com.elbevo.android.app.search;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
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
import com.elbevo.android.app.home.JobFeedAdapter;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultActivity extends SearchBaseActivity {

	/**
	 * Page size per query. Because ids already shown are excluded, a second pull after 20 results
	 * asks for the next 20 unseen jobs.
	 */
	private static final int REQUEST_LIMIT = 20;

	private JobFeedAdapter mAdapter;

	private PullToRefreshListView mjobFeed;

	/**
	 * Location last used to compute distances in readObjectIntoModels; onEventMainThread compares
	 * new fixes against it.
	 */
	private Location mUserLocation;

	/**
	 * Category of the current category search, or -1 when there is none. Once set, keyword
	 * searches are limited to this category as well.
	 */
	private int mSearchIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_result);
		
		super.setupActionBar();

		// Views and the adapter must exist before handleIntent, because both asyncQuery overloads
		// read mAdapter's job ids when building the query.
		setupViews();

		handleIntent(getIntent());
	}

	void setupViews() {
		PullToRefreshListView jobFeed = (PullToRefreshListView) findViewById(R.id.search_feed);
		jobFeed.setAdapter(mAdapter = new JobFeedAdapter(getLayoutInflater()));
		mjobFeed = jobFeed;
		jobFeed.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				fixHeaderFooter(refreshView);
				// Pull-down restarts the search: clearing the adapter empties its job-id list, so
				// the query excludes nothing and returns the first page again.
				if (mAdapter != null) {
					removeEmptyView(refreshView.getRefreshableView());
					mAdapter.clearItems();
					mAdapter.notifyDataSetChanged();
				}
				
				String json = getIntent().getStringExtra("SearchData.Intent");
				SearchData data = JSONParser.parse(json, SearchData.class);
				
				if (data != null) {
					// No full-screen loading here, since the list's own refresh indicator is
					// already showing.
					asyncQuery(data.getSearchIndex(), false);
				} else {
					final Intent intent = getIntent();
					if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
						String query = intent.getStringExtra(SearchManager.QUERY);
						setTitle(query);
						asyncQuery(query, false);
					}
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Unlike pull-down, the adapter keeps its items, so the same search returns only
				// jobs not yet shown and they are appended.
				fixHeaderFooter(refreshView);
				
				String json = getIntent().getStringExtra("SearchData.Intent");
				SearchData data = JSONParser.parse(json, SearchData.class);
				
				if (data != null) {
					asyncQuery(data.getSearchIndex(), false);
				} else {
					final Intent intent = getIntent();
					if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
						String query = intent.getStringExtra(SearchManager.QUERY);
						setTitle(query);
						asyncQuery(query, false);
					}
				}
			}

		});
		
		jobFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id from the list's adapter, not the raw position, is used as the index into
				// mAdapter, so item ids must match indexes there.
				long itemId = (parent.getAdapter()).getItemId(position);
				Intent toJobDetail = new Intent(SearchResultActivity.this, JobDetailActivity.class);
				toJobDetail.putExtra("JobDetail.Intent.JOB_ID", mAdapter.getItem((int) itemId).getJobId());
				startActivity(toJobDetail);
			}
		});
	}
	
	/**
	 * Assumes the loading layout's first child holds an image wrapper at index 0 and a text
	 * wrapper at index 1. The text is hidden, and the images are centred by copying their layout
	 * params with CENTER gravity. A different child structure fails with a ClassCastException.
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
	 * Depth-first walk: a LoadingLayout is fixed and not descended into, while other view groups
	 * are searched in turn, so indicators at any depth are found.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_keyword, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Pulls repeat the search of getIntent(), so the new query must replace the old intent.
		setIntent(intent);
		// Views are built only once; a fresh intent to a live instance reuses the existing list
		// and adapter.
		if (mAdapter == null && mjobFeed == null) {
			setupViews();
		}
		
		handleIntent(intent);
	}

	/**
	 * ACTION_SEARCH runs a keyword search after clearing old results. Any other intent is read as
	 * SearchData JSON, and its search runs only when the category index is zero or more.
	 */
	void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (mAdapter != null) {
				mAdapter.clearItems();
				mAdapter.notifyDataSetChanged();
			}
			String query = intent.getStringExtra(SearchManager.QUERY);
			setTitle(query);
			asyncQuery(query, true);
			log("search by keywords : " + query);
		} else {
			String json = getIntent().getStringExtra("SearchData.Intent");
			SearchData data = JSONParser.parse(json, SearchData.class);
			if (data.getSearchIndex() >= 0) {
				String categoryKey = CategoryAdapter.getCategoryKeyByCategoryIndex(data.getSearchIndex());
				String categoryName = CategoryAdapter.getLocalizedStringByCategoryKey(getApplicationContext(),
						categoryKey);
				setTitle(categoryName);
				asyncQuery(data.getSearchIndex(), true);
				// Stored after the query starts; later keyword searches then stay within this
				// category.
				mSearchIndex = data.getSearchIndex();
			}
		}
	}

	void asyncQuery(final int searchIndex, final boolean showsLoading) {
		
		if (showsLoading) {
			showLoading();
		}
		
		Location myLoc = getMojobApplication().getMyLocation();
		double longitude = myLoc.getLongitude();
		double latitude = myLoc.getLatitude();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Jobs");		
		// A not-equal-to-true test also keeps jobs where the flag is false or unset.
		query.whereNotEqualTo("isCancelled", true);
		query.whereNotEqualTo("isFlagged", true);
		query.whereNotEqualTo("isCompleted", true);		
		query.whereEqualTo("category", searchIndex);
		// A radius of Long.MAX_VALUE kilometres removes any distance cap, though the constraint
		// still needs a geo value on each job.
		query.whereWithinKilometers("geo", new ParseGeoPoint(latitude, longitude), Long.MAX_VALUE);
		query.setLimit(REQUEST_LIMIT);
		// Excluding ids already in the adapter is what pages the results; no skip value is used.
		query.whereNotContainedIn("objectId", mAdapter.getJobIds());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				
				if (showsLoading) {
					dismissLoading();
				}
				
				// Refresh is ended on every outcome so the pull indicator stops.
				if (mjobFeed != null) {
					mjobFeed.onRefreshComplete();
				}
				
				if (e != null) {
					e.printStackTrace();
					mjobFeed.onRefreshComplete();
				}

				if (objects != null && !objects.isEmpty()) {
					// The empty view is removed only for the first batch, when the adapter held
					// nothing yet.
					if (mjobFeed != null && mAdapter != null && mAdapter.isEmpty()) {
						removeEmptyView(mjobFeed.getRefreshableView());
					}
					mAdapter.addItems(readObjectIntoModels(objects));
					mAdapter.notifyDataSetChanged();

					// Poster names arrive separately and are filled in when the second query
					// returns.
					fetchUserNames(objects);
				} else {
					// The empty view is shown only if nothing has loaded at all. An empty later
					// page leaves the existing items as they are.
					if (mjobFeed != null && mAdapter != null && mAdapter.isEmpty()) {
						if (mjobFeed != null) {
							addEmptyView(mjobFeed.getRefreshableView());
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		});

	}

	void asyncQuery(final String keyword, final boolean showsLoading) {
		if (showsLoading) {
			showLoading();
		}
		StringBuilder regexBuilder = new StringBuilder();

		regexBuilder.append("(?i)");

		// Builds a case-insensitive pattern one character at a time. For the keyword c++ the
		// result is (?i)c{1}\+{1}\+{1}, which matches the text c++ inside the field.
		for (char c : keyword.toCharArray()) {
			// escape regex metacharacters so the keyword is matched literally
			if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
				regexBuilder.append('\\');
			}
			regexBuilder.append(c).append("{1}");
		}

		Location myLoc = getMojobApplication().getMyLocation();
		double longitude = myLoc.getLongitude();
		double latitude = myLoc.getLatitude();

		ParseQuery<ParseObject> searchQueryForCompanyName = ParseQuery.getQuery("Jobs");
		searchQueryForCompanyName.whereMatches("companyName", regexBuilder.toString());

		ParseQuery<ParseObject> searchQueryForJobTitle = ParseQuery.getQuery("Jobs");
		searchQueryForJobTitle.whereMatches("title", regexBuilder.toString());

		// Either field may match. The status, category, distance and paging constraints added next
		// apply to the combined query.
		ParseQuery<ParseObject> query = ParseQuery.or(Arrays.asList(searchQueryForCompanyName, searchQueryForJobTitle));
		query.whereNotEqualTo("isCancelled", true);
		query.whereNotEqualTo("isFlagged", true);
		query.whereNotEqualTo("isCompleted", true);
		
		// Only an earlier category search narrows a keyword search.
		if (mSearchIndex >= 0) {
			query.whereEqualTo("category", mSearchIndex);
		}
		
		query.whereWithinKilometers("geo", new ParseGeoPoint(latitude, longitude), Long.MAX_VALUE);
		query.setLimit(REQUEST_LIMIT);
		query.whereNotContainedIn("objectId", mAdapter.getJobIds());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				
				if (showsLoading) {
					dismissLoading();
				}
				
				if (mjobFeed != null) {
					mjobFeed.onRefreshComplete();
				}
				
				if (e != null) {
					e.printStackTrace();
				}

				if (objects != null && !objects.isEmpty()) {
					if (mjobFeed != null && mAdapter != null && mAdapter.isEmpty()) {
						removeEmptyView(mjobFeed.getRefreshableView());
					}
					mAdapter.addItems(readObjectIntoModels(objects));
					mAdapter.notifyDataSetChanged();

					fetchUserNames(objects);
				} else {
					if (mjobFeed != null && mAdapter != null && mAdapter.isEmpty()) {
						if (mjobFeed != null) {
							addEmptyView(mjobFeed.getRefreshableView());
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		});
	}

	void fetchUserNames(final List<ParseObject> objects) {
		// A set, so a poster with several jobs in the batch is requested once.
		Set<String> userIdsOfJob = new HashSet<String>();
		for (ParseObject object : objects) {
			userIdsOfJob.add(object.getString("userId"));
		}

		ParseUser.getQuery().whereContainedIn("objectId", userIdsOfJob)
				.findInBackground(new FindCallback<ParseUser>() {

					@Override
					public void done(List<ParseUser> users, ParseException e) {
						if (e != null) {
							e.printStackTrace();
						}

						if (users != null && !users.isEmpty()) {
							for (ParseUser user : users) {
								// Names are keyed by user object id, matching the userId stored on
								// each job.
								mAdapter.addUser(user.getObjectId(), ParseUtils.getDisplayParseName(
										user.getString("firstname"),
										user.getString("lastname")));
							}
							mAdapter.notifyDataSetChanged();
						}

					}

				});

	}

	List<MojobData> readObjectIntoModels(final List<ParseObject> objects) {
		// With no known location, distances are measured from latitude 0, longitude 0.
		mUserLocation = getMojobApplication().getMyLocation();
		if (mUserLocation == null) {
			mUserLocation = new Location("");
			mUserLocation.setLatitude(0);
			mUserLocation.setLongitude(0);
		}
		ParseGeoPoint userGeoPoint = new ParseGeoPoint(mUserLocation.getLatitude(), mUserLocation.getLongitude());
		List<MojobData> jobs = new ArrayList<MojobData>();

		Resources res = getResources();

		MojobData model;
		ParseObject job;

		ParseFile photo;

		for (int i = 0; i < objects.size(); i++) {
			try {
				model = new MojobData();
				job = objects.get(i);
				model.setJobId(job.getObjectId());
				photo = job.getParseFile("coverPhoto");
				if (photo != null) {
					model.setCoverPhotoUrl(job.getParseFile("coverPhoto").getUrl());
				}

				// An unknown or missing currency throws here and drops the job through the catch
				// below. A missing price, duration, category or geo value does the same.
				model.setCurrency(MojobCurrency.valueOf(job.getString("currency").toUpperCase()));
				model.setDescription(job.getString("description"));

				model.setDistanceInKm(job.getParseGeoPoint("geo").distanceInKilometersTo(userGeoPoint));

				Number tempPrice = job.getNumber("price");
				String price = null;
				// A price of zero or less gets the negotiable text. The price text is set again
				// below from getDisplayCurrency, which receives the raw number kept in
				// priceInNumber.
				if (tempPrice.floatValue() <= 0) {
					price = getString(R.string.negotiable);
				} else {
					price = String.valueOf(tempPrice.floatValue());
				}

				model.setPrice(price);
				model.setPriceInNumber(tempPrice.floatValue());
				model.setTitle(job.getString("title"));
				model.setUserId(job.getString("userId"));

				model.setDuration(job.getNumber("duration").intValue());
				model.setCategoryIndex(job.getNumber("category").intValue());
				model.setRequiredSkills(job.getString("skills"));
				model.setGeoPoint(job.getParseGeoPoint("geo"));

				model.setPrice(MojobCurrency.getDisplayCurrency(res, model.getCurrency(), model.getPriceInNumber()));
				// Only the object id of the assigned user is kept.
				ParseUser assignToUser = (ParseUser) job.getParseObject("assignTo");

				if (assignToUser != null) {
					model.setAssignToUserId(assignToUser.getObjectId());
				}

				List<String> photoUrls = new ArrayList<String>();
				List<ParseFile> files = job.getList("images");
				if (files != null && !files.isEmpty()) {
					for (ParseFile file : files) {
						photoUrls.add(file.getUrl());
					}
				}
				model.setPhotoUrls(photoUrls);
			
				// Company fields are filled only for company jobs, and a logo with an empty URL is
				// skipped.
				if(job.getBoolean("isCompanyJob")){
					model.setCompanyJob(true);
					model.setCompanyName(job.getString("companyName"));
					model.setCompanyPosition(job.getString("position"));
					ParseFile companyLogo = job.getParseFile("companyLogo");
					if(companyLogo != null && !TextUtils.isEmpty(companyLogo.getUrl())){
						model.setCompanyLogoUrl(companyLogo.getUrl());
					}
				
				}

				jobs.add(model);
			} catch (RuntimeException e) {
				// A job that fails to convert is left out; the other results are still shown.
				e.printStackTrace();
			}
		}

		return jobs;
	}

	public void onEventMainThread(Location location) {
		if (ParseUtils.isLocationAvailable(location)) {
			// Acts only after a move of at least 100.5 m from mUserLocation. A fix 150 m away
			// gives 50 ≥ 0.5 and updates distances; one 100 m away gives 0 and does not.
			// mUserLocation is not changed here, so each fix is compared with the location used at
			// the last conversion.
			if ((mUserLocation == null || (location.distanceTo(mUserLocation) - 100 >= 0.5f))) {
				if (mAdapter != null) {
					mAdapter.updateProximity(location);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
