/*
 * Shows a user's profile as three list rows (bio, skills, location) plus a feedback rating,
 * redrawn when event-bus actions arrive. onViewCreated only stores the profile id; all drawing
 * happens in setup. On RefreshMeProfile, setup runs either with the signed-in user after a short
 * delay or with a user fetched by id, and Logout calls it with null to show placeholders. setup
 * binds a UserInfoAdapter, then queries the "Rating" class in the background to fill the rating
 * text. The inflated rootView is cached across onCreateView calls and is the view that delayed and
 * background callbacks write into.
 */
package com.elbevo.android.app.profile;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDetailFragment extends BaseFragment {

	/**
	 * Kept across onCreateView calls so the same view is returned and later callbacks can reach it
	 * after the fragment's view changes.
	 */
	private View rootView;
	private String profileUserId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    // The cached view is detached from any old parent first, since a view can be attached to
	    // only one parent.
	    if(rootView == null) {
	        rootView = inflater.inflate(R.layout.fragment_user_detail, container,
					false);
	    } else if (rootView.getParent() != null) {
	        ((ViewGroup)rootView.getParent()).removeView(rootView); 
	    }

	    return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the id is read here; an empty id also means the signed-in user's own profile.
		profileUserId = getArguments().getString(UserProfileBundleKeys.PROFILE_USER_ID);
	    
	}

	@Override
	public void onEventMainThread(Action action) {
		
		// Read once per event; the own-profile test and the delayed setup both use this value.
		ParseUser parseUser = ParseUser.getCurrentUser();
		
		switch (action) {
		case RefreshMeProfile:
			
			// The own profile (an empty id or the signed-in user's) shows the current user, which
			// holds the edits at once, also those saveEventually has not sent yet.
			if  (TextUtils.isEmpty(profileUserId) || (parseUser != null && profileUserId.equals(parseUser.getObjectId()))) {
				if (parseUser != null && parseUser.isAuthenticated()) {
					final ParseUser me = parseUser;
					// setup runs 100 ms later on the thread that created this Handler, with the
					// user captured now.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							setup(rootView, me);

						}
					}, 100);
				}
			} else {
				// Any other user is fetched by id; a fetch error, or an exception thrown inside
				// setup, is only printed.
				ParseQuery<ParseUser> query = ParseUser.getQuery();
				query.getInBackground(profileUserId, new GetCallback<ParseUser>() {

					@Override
					public void done(ParseUser object, ParseException e) {
		                if (e != null) {
		                	e.printStackTrace();
		                } else {
		                	try {
								setup(rootView, object);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
		                }
					}
				});		
			}

			break;
		case Logout:

			// Clearing the id makes the next RefreshMeProfile treat the view as the own profile;
			// placeholders are drawn after 500 ms.
			profileUserId = null;

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					setup(rootView, null);
				}
			}, 500);

			break;
		// The job refresh events fall through to default and change nothing here.
		case RefreshMyJobs:
		case RefreshProfileJobs:
			
		default:
			break;
		}
	}

	/**
	 * icons, titles and contents are index-aligned rows in the fixed order bio, skills, location.
	 * A null user gets placeholders and no rating query.
	 */
	void setup(View view, ParseUser user) {
		// A delayed call can come after the fragment has left its activity.
		if (view == null || getActivity() == null)
			return;
		
		Resources resources = view.getContext().getResources();
		
		List<Integer> icons = Arrays.asList(R.drawable.ic_indicator_bio, R.drawable.ic_indicator_skills,
				R.drawable.ic_indicator_location);
		List<String> titles = Arrays.asList(
				resources.getString(R.string.user_bio),
				getString(R.string.user_skills),
				getString(R.string.user_location));
		List<String> contents = Arrays.asList(getString(R.string.no_bio), getString(R.string.no_skills),
				getString(R.string.no_location));

		if (user != null) {
			
			// Skills are stored as category indices; each one becomes a category key and then a
			// localized name, joined with ", " and with no separator after the last, so [2, 5]
			// gives "NameA, NameB".
			List<Integer> skills = user
					.getList("skills");
			if (skills == null)
				skills = new ArrayList<Integer>();

			StringBuilder skillLabel = new StringBuilder();
			int skillCount = skills.size();
			for (int i = 0; i < skillCount; i++) {
				String category = CategoryAdapter
						.getCategoryKeyByCategoryIndex(skills.get(i));
				skillLabel.append(CategoryAdapter.getLocalizedStringByCategoryKey(
						getActivity().getApplicationContext(), category));
				skillLabel.append((i < (skillCount - 1)) ? ", " : "");
			}

			String bio = user.getString("bio");
			String mySkills = skillLabel.toString();
			
			// country
			String countryKey = user
					.getString("country");
			int countryStringResId = SettingsActivity.getCountryStringResId(countryKey);
			String location;
			// A resource id of 0 means the country key has no string, and the location is then the
			// city alone, which may be null; otherwise it is "city, Country", where a missing city
			// gives ", Country".
			if (countryStringResId == 0){
				location = user.getString("city");
			} else {
				String city = user.getString("city");
				location = ((city == null)? "": city) + ", " + getString(countryStringResId);
			}

			
			// A leading comma means there was no city: ", Country" loses every comma and is
			// trimmed to "Country". A null location becomes "".
			location = (location == null) ? "" : (location.startsWith(",") ? location.replace(",", "").trim() : location);

			// Each empty value falls back to its placeholder; the location is trimmed first, so a
			// blank string counts as empty.
			contents = Arrays.asList(
					(TextUtils.isEmpty(bio) ? getString(R.string.no_bio)
							: bio),
					(TextUtils.isEmpty(mySkills) ? getString(R.string.no_skills)
							: mySkills),
					(TextUtils.isEmpty(location.trim()) ? getString(R.string.no_location)
							: location));
		}

		if (view != null) {
			ListView userInfoListView = (ListView) view
					.findViewById(R.id.user_info_list);

			// The adapter copies the three lists and uses the user only to decide whether the edit
			// button may show.
			userInfoListView.setAdapter(new UserInfoAdapter(getActivity()
					.getLayoutInflater(), icons, titles, contents, user));
		}

		if (user != null) {
			
			// Only the first Rating record for this user is read: its positiveCount over its
			// feedbackCount, as a rounded percent.
			ParseQuery<ParseObject> ratingQuery = ParseQuery.getQuery("Rating");
			ratingQuery.whereEqualTo("user", user);
			ratingQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> ratings, ParseException e) {
					if (ratings != null && !ratings.isEmpty() && e == null) {

						// rootView is used because this callback runs later and the view passed to
						// setup may no longer be the shown one.
						if (rootView != null) {
							ParseObject rateRecord = ratings.get(0);
							
							Number totalNumberObject = rateRecord.getNumber("feedbackCount");
							Number positiveNumberObject = rateRecord.getNumber("positiveCount");
							if (totalNumberObject == null) {
								((TextView) rootView.findViewById(R.id.user_rating))
								.setText(R.string.job_feedback_none);
							} else {
								
								int totalCount = totalNumberObject.intValue();
								int positiveCount = (positiveNumberObject == null)? 0 : positiveNumberObject.intValue();
								
								if (totalCount == 0) {
									((TextView) rootView
											.findViewById(R.id.user_rating))
											.setText(R.string.job_feedback_none);
								} else {
									// For example, 7 positive of 9 total gives 0.7778 × 100 =
									// 77.78, rounded to 78, and "78%" is put into the rating text;
									// a missing positiveCount counts as 0.
									int rating = Math.round(1.0f * positiveCount / totalCount * 100.0f);
									String rateString = String.format(rootView.getResources().getString(R.string.job_feedback_rating), rating + "%");
									((TextView) rootView
											.findViewById(R.id.user_rating))
											.setText(rateString);
								}
							}
						}
					} else {
						// No record, an empty result or an error all show the no-feedback text.
						if (rootView != null) {
							((TextView) rootView
									.findViewById(R.id.user_rating))
									.setText(R.string.job_feedback_none);
						}
					}
				}
			});
						
		} else {
			((TextView) view.findViewById(R.id.user_rating))
					.setText(R.string.job_feedback_none);
		}
	}

	@Override
	public void onUserInteraction(View view) {
		
		switch (view.getId()) {
		
		}
	}

	/**
	 * Rows are counted by icons, so titles and contents must hold at least as many entries, in the
	 * same order.
	 */
	private static class UserInfoAdapter extends BaseAdapter {

		private List<Integer> icons = new ArrayList<Integer>();
		private List<String> titles = new ArrayList<String>();
		private List<String> contents = new ArrayList<String>();

		private LayoutInflater inflater;
		/**
		 * True only when an authenticated user is signed in and their id equals the shown user's
		 * id; a null user is compared as "" and so is never editable.
		 */
		boolean isEditableUser;

		public UserInfoAdapter(LayoutInflater inflater, List<Integer> icons,
				List<String> titles, List<String> contents, ParseUser user) {
			this.inflater = inflater;

			this.icons.addAll(icons);
			this.titles.addAll(titles);
			this.contents.addAll(contents);

			ParseUser userMe = ParseUser.getCurrentUser();
			if (userMe != null && userMe.isAuthenticated()) {
				isEditableUser = userMe.getObjectId().equals(
						(user == null) ? "" : user.getObjectId());
			}
		}

		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is just its position, because rows are read straight from the index-aligned
			// lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused as it is; a new one is inflated with no parent.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_item_user_info,
						null);

			TextView title = (TextView) convertView
					.findViewById(R.id.info_text);
			title.setCompoundDrawablesWithIntrinsicBounds(icons.get(position),
					0, 0, 0);
			TextView content = (TextView) convertView
					.findViewById(R.id.info_content);

			Button editButton = (Button) convertView
					.findViewById(R.id.user_info_edit);
			// Only an editable user sets the button's visibility: the last row, location, shows it
			// and the other rows hide it. Otherwise the visibility is not touched.
			if (isEditableUser)
				editButton
						.setVisibility(position == icons.size() - 1 ? View.VISIBLE
								: View.GONE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent toSettings = new Intent(view.getContext(),
							SettingsActivity.class);
					toSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					view.getContext().startActivity(toSettings);
				}
			});

			title.setText(titles.get(position));
			content.setText(contents.get(position));

			return convertView;
		}
	}
}
