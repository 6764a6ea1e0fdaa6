/*
 * Shows the signed-in user's own profile as a fragment: a header with name, avatar and blurred
 * background above paged detail screens. The inflated root view and the pager are kept in fields,
 * so a recreated view reuses them instead of being set up again. On a RefreshMeProfile action the
 * current user is fetched if needed and the header is filled. The downloaded avatar bytes are also
 * cached to a file whose URI is saved in preferences. A Logout action clears the header, deletes
 * that file and clears the preference.
 */
package com.elbevo.android.app.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.app.post.ProfileImageViewerActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.custom.RoundedTransformationBuilder;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.FileUtils;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.ParseUtils;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

public class ProfileFragment extends BaseFragment {

	/**
	 * Null until setupViewPager runs; a non-null value tells onViewCreated that setup has already
	 * happened.
	 */
	private ViewPager mPager;
	/**
	 * Cached across onCreateView calls. The code below falls back to it wherever getView returns
	 * null.
	 */
	private View rootView;

	static final Action[] TAB_ACTION = new Action[] { Action.RefreshMeProfile,
			Action.RefreshProfileJobs, Action.RefreshMyJobs };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.profile_me);

		// Inflated only once. On later calls it is detached from its old parent first, because a
		// view with a parent cannot be added to another container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On a repeat view creation, only the tab highlight is re-synced to the page the pager is
		// already on.
		if (mPager == null) {
			setupViewPager(view);
			setupTabs(view);
		} else {
			updateTabStatus(mPager.getCurrentItem());
		}
	}

	/**
	 * Each tab child is tagged with its position, and a tap moves the pager at once and highlights
	 * that tab. 100 ms after setup, RefreshMeProfile is posted. The pager is then jumped to page 1
	 * and back to 0 without animation.
	 */
	void setupTabs(View view) {
		// set listener
		final OnClickListener onTabClickedListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer index = (Integer) v.getTag();
				if (mPager != null && v != null) {
					mPager.setCurrentItem(index, true);
					updateTabStatus(index);
				}
			}
		};
		LinearLayout tabsContainer = (LinearLayout) view.findViewById(R.id.profile_user_info_tabs);
		int size = tabsContainer.getChildCount();
		for (int i = 0; i < size; i += 1) {
			View childView = tabsContainer.getChildAt(i);
			childView.setTag(i);
			childView.setOnClickListener(onTabClickedListener);
		}

		// set default position
		mPager.setCurrentItem(0, true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Notify.Action.post(Action.RefreshMeProfile);

				mPager.setCurrentItem(1, false);
				mPager.setCurrentItem(0, false);
			}
		}, 100L);
	}

	void updateTabStatus(int index) {
		// getView is null before the view is attached, so the cached rootView is searched instead.
		LinearLayout tabsContainer = (LinearLayout) (getView() == null ? rootView : getView())
				.findViewById(R.id.profile_user_info_tabs);
		int size = tabsContainer.getChildCount();
		for (int i = 0; i < size; i += 1) {
			View childView = tabsContainer.getChildAt(i);
			childView.setPressed(i == index);
		}
	}

	void setupViewPager(View view) {
		Bundle bundle = new Bundle();
		ParseUser me = ParseUser.getCurrentUser();
		// An authenticated current user supplies its objectId to the pages. Otherwise the pages
		// get an empty string as the id.
		if (me != null && me.isAuthenticated()) {
			bundle.putString(UserProfileBundleKeys.PROFILE_USER_ID, ParseUser.getCurrentUser()
					.getObjectId());
		} else {
			bundle.putString(UserProfileBundleKeys.PROFILE_USER_ID, "");
		}

		final ViewPager profilePager = (ViewPager) view.findViewById(R.id.profile_pager);
		// The child fragment manager is used because the pages live inside this fragment.
		profilePager.setAdapter(new ProfileFragmentAdapter(getChildFragmentManager(), bundle));
		profilePager.setOffscreenPageLimit(3);
		mPager = profilePager;

		profilePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Only the highlight is updated here; this listener posts no refresh.
				int currentIndex = mPager.getCurrentItem();
				updateTabStatus(currentIndex);
			}
		});
	}

	/**
	 * Builds a tab button with the given drawable above its label, centred, with 20 px of top
	 * padding.
	 */
	View createdTabItem(int resId, int stringId) {
		Button item = new Button(getActivity().getApplicationContext());
		item.setBackgroundResource(R.drawable.button_selector_tabitem);
		item.setText(stringId);
		item.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7,
				getResources().getDisplayMetrics()));
		item.setTextColor(getResources().getColorStateList(R.color.text_selector_tabitem));
		item.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		item.setGravity(Gravity.CENTER);
		item.setPadding(0, 20, 0, 0);
		return item;
	}

	@Override
	public void onEventMainThread(Action action) {
		switch (action) {
		case RefreshMeProfile:
			refreshUserProfile();
			break;
		case Logout:
			// Logout is handled only when a view exists, either attached or cached.
			if ((getView() == null ? rootView : getView()) != null) {
				TextView profileName = (TextView) (getView() == null ? rootView : getView())
						.findViewById(R.id.profile_name);
				profileName.setText(null);

				ImageView profilePhoto = (ImageView) (getView() == null ? rootView : getView())
						.findViewById(R.id.profile_photo);
				profilePhoto.setImageResource(R.drawable.ic_user_avatar_gray);

				ImageView backgroundView = (ImageView) (getView() == null ? rootView : getView())
						.findViewById(R.id.profile_original_photo);
				backgroundView.setImageBitmap(null);

				// Same file name that populateUserInfo writes. It is deleted, and the preference
				// that points to it is set to an empty string.
				File profilePhotoFile = new File(getActivity().getCacheDir(), "thumbnailPhoto.jpeg");
				if (profilePhotoFile.exists()) {
					profilePhotoFile.delete();
				}
				getPreferenceManager().save("thumbnailPhoto", "");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Populate user's information to bottom information area
	 * 
	 * @param user
	 *            - Parse.com user object
	 */
	void populateUserInfo(ParseUser user) {
		// Nothing is shown once the fragment has left its activity.
		if (getActivity() != null && (getView() == null ? rootView : getView()) != null) {
			// Name
			TextView profileName = (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.profile_name);
			String displayName = ParseUtils.getDisplayParseName(user.getString("firstname"),
					user.getString("lastname"));
			profileName.setText(displayName);

			// Unlike the header load in the activity, no loading indicator is shown here.
			ParseFile thumbphoto = (ParseFile) user.get("thumbnailPhoto");
			if (thumbphoto != null && !TextUtils.isEmpty(thumbphoto.getUrl())) {
				Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
						.borderWidth(2).cornerRadiusDp(40).oval(false).build();
				ImageView imageView = (ImageView) (getView() == null ? rootView : getView()).findViewById(R.id.profile_photo);
				imageView.setOnClickListener(getClickListener());
				imageView.setTag(thumbphoto.getUrl());
				int profileAvatarSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
						imageView.getResources().getDisplayMetrics()));
				Picasso.with(getActivity().getApplicationContext()).load(thumbphoto.getUrl())
						.placeholder(R.drawable.ic_user_avatar_gray).error(R.drawable.ic_user_avatar_gray)
						.resize(profileAvatarSize, profileAvatarSize).centerCrop().transform(transformation)
						.into(imageView);

				// apply fastblur photo
				thumbphoto.getDataInBackground(new GetDataCallback() {
					@Override
					public void done(byte[] data, ParseException err) {
						// The callback may arrive after the fragment has left its activity, so
						// getActivity is checked again before touching views or the cache
						// directory.
						if (err == null && getActivity() != null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							Bitmap blurredBitmap = ImageUtils.fastblur(bitmap, 6);
							ImageView backgroundView = (ImageView) (getView() == null ? rootView : getView())
									.findViewById(R.id.profile_original_photo);
							backgroundView.setImageBitmap(blurredBitmap);

							// The raw downloaded bytes are written to the cache directory. Only a
							// positive byte count returned by saveOnDisk stores the file's URI
							// under the thumbnailPhoto preference.
							File profilePhotoFile = new File(getActivity().getCacheDir(),
									"thumbnailPhoto.jpeg");
							long size = FileUtils.saveOnDisk(profilePhotoFile, data);
							if (size > 0) {
								getPreferenceManager().save("thumbnailPhoto", Uri.fromFile(profilePhotoFile)
										.toString());
								log("profile photo saved");
							}

						}
					}
				});
			}
		}
	}

	/**
	 * Refresh user's bottom information
	 */
	void refreshUserProfile() {
		final ParseUser user = ParseUser.getCurrentUser();
		// A missing or unauthenticated current user leaves the header untouched.
		if (user != null && user.isAuthenticated()) {
			user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						populateUserInfo(user);
					}
				}
			});
		}
	}

	////////////////////////////////////////////////////////////////
	// OnUserInteractionListener
	////////////////////////////////////////////////////////////////

	@Override
	public void onUserInteraction(View view) {
		// A tap on the avatar opens the viewer only when a photo URL has been tagged on it. Taps
		// on any other view go to the base class.
		switch (view.getId()) {
		case R.id.profile_photo: {
			String photoUrl = (String) view.getTag();
			if (!TextUtils.isEmpty(photoUrl)) {
				Intent toViewer = new Intent(getActivity(), ProfileImageViewerActivity.class);
				toViewer.putExtra("ProfileImageViewerActivity.Intent_Photo_ID", photoUrl);
				startActivity(toViewer);
			}
			break;
		}
		default:
			super.onUserInteraction(view);
			break;
		}
	}

}
