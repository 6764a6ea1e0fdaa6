/*
 * Shows another user's profile, picked by a user id taken from the launching intent, in a header
 * with name, avatar and blurred background above a paged set of detail screens. setupViewPager
 * hands the id to the pager's pages, then setupTabs wires the tab row to the pager and selects the
 * first page. When a scroll settles idle on page 0, the pager listener posts RefreshMeProfile. On
 * receiving that action, onEventMainThread runs asyncRefreshProfile, which looks up the user,
 * fetches its data if needed and fills the header. A Logout action clears the header instead.
 */
package com.elbevo.android.app.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.app.post.ProfileImageViewerActivity;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.custom.RoundedTransformationBuilder;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.ParseUtils;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Primary activity display user's information
 */
public class OthersProfileActivity extends BaseActivity {
	/**
	 * Intent extra key whose string value setupViewPager reads as the objectId of the user to
	 * show.
	 */
	public static final String INENT_KEY_USER_ID = "OthersProfileActivity.Intent.USER_ID";

	/**
	 * Set in setupViewPager and null until then, which the tab click and focus handlers check
	 * before using it.
	 */
	private ViewPager mPager;
	/**
	 * May be null when the intent lacks the extra; asyncRefreshProfile then does nothing.
	 */
	private String profileUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setupViewPager must run before setupTabs, because setupTabs calls mPager.setCurrentItem
		// directly.
		super.setContentView(R.layout.fragment_profile);
		super.setupActionBar();
		setTitle(R.string.menu_profile);

		setupViewPager();
		setupTabs();
	}

	private int mCurrentIndex = -1;
	private int mTargetIndex = -1;

	/**
	 * Each child of the tab row is tagged with its position, so tab i maps to pager page i. This
	 * assumes the tabs are laid out in the same order as the adapter's pages. At start the pager
	 * is moved to page 1, then 100 ms later back to page 0. When that scroll settles idle on page
	 * 0, the pager listener posts RefreshMeProfile.
	 */
	void setupTabs() {
		// set listener
		final OnClickListener onTabClickedListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the Integer index set in the loop below.
				final Integer index = (Integer) v.getTag();
				if (mPager != null && v != null) {
					// The handler is created on the UI thread, so the page change runs there 100
					// ms after the tap.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPager.setCurrentItem(index, true);
						}
					}, 100L);
				}
			}
		};
		LinearLayout tabsContainer = (LinearLayout) findViewById(R.id.profile_user_info_tabs);
		int size = tabsContainer.getChildCount();
		for (int i = 0; i < size; i += 1) {
			View childView = tabsContainer.getChildAt(i);
			childView.setTag(i);
			childView.setOnClickListener(onTabClickedListener);
		}

		// set default position
		mPager.setCurrentItem(1, true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTabStatus(0);
				mPager.setCurrentItem(0, true);
			}
		}, 100L);
	}

	/**
	 * Marks only the child at index as pressed and clears all the others. For example, index 2
	 * with three tabs presses child 2 and unpresses 0 and 1. An index outside the child range
	 * leaves every tab unpressed.
	 */
	void updateTabStatus(int index) {
		LinearLayout tabsContainer = (LinearLayout) findViewById(R.id.profile_user_info_tabs);
		int size = tabsContainer.getChildCount();
		for (int i = 0; i < size; i += 1) {
			View childView = tabsContainer.getChildAt(i);
			childView.setPressed(i == index);
		}
	}

	void setupViewPager() {

		// The id travels to every page through the Bundle below, which the adapter sets as each
		// fragment's arguments.
		this.profileUserId = getIntent().getStringExtra(INENT_KEY_USER_ID);

		Bundle bundle = new Bundle();
		bundle.putString(UserProfileBundleKeys.PROFILE_USER_ID, profileUserId);

		final ViewPager profilePager = (ViewPager) findViewById(R.id.profile_pager);
		profilePager.setAdapter(new ProfileFragmentAdapter(getSupportFragmentManager(), bundle));
		// A limit of 3 on each side of the current page keeps all three adapter pages alive at
		// once.
		profilePager.setOffscreenPageLimit(3);
		this.mPager = profilePager;
		profilePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The highlight is re-synced on every scroll-state change. A refresh is posted
				// only when the state is idle on page 0; for example, swiping from page 1 back to
				// 0 posts once the swipe settles.
				int currentIndex = profilePager.getCurrentItem();
				if (state == ViewPager.SCROLL_STATE_IDLE && currentIndex == 0) {
					Notify.Action.post(Action.RefreshMeProfile);
				}
				updateTabStatus(currentIndex);
			}
		});
	}

	/**
	 * Builds a tab button with the given drawable above its label, centred, with 20 px of top
	 * padding. Text size and colour come from resources.
	 */
	View createdTabItem(int resId, int stringId) {
		Button item = new Button(getApplicationContext());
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
			// Reloads using the id captured from the intent, not the signed-in user.
			asyncRefreshProfile(profileUserId);
			break;
		case Logout:
			// Logout resets the header: empty name, grey placeholder avatar and no background
			// image.
			TextView profileName = (TextView) findViewById(R.id.profile_name);
			profileName.setText(null);

			ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo);
			profilePhoto.setImageResource(R.drawable.ic_user_avatar_gray);

			ImageView backgroundView = (ImageView) OthersProfileActivity.this
					.findViewById(R.id.profile_original_photo);
			backgroundView.setImageBitmap(null);

			break;
		default:
			break;
		}
	}

	void asyncRefreshProfile(final String userId) {
		// An empty or null id skips the lookup. A query error or a null user also leaves the
		// header unchanged.
		if (!TextUtils.isEmpty(userId)) {
			ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
			userQuery.getInBackground(userId, new GetCallback<ParseUser>() {
				@Override
				public void done(ParseUser user, ParseException e) {
					if (e == null && user != null) {
						refreshUserProfile(user);
					}
				}
			});
		}
	}

	/**
	 * Populate user's information to bottom information area
	 * 
	 * @param user
	 *            - Parse.com user object
	 */
	void populateUserInfo(ParseUser user) {
		// Name
		TextView profileName = (TextView) findViewById(R.id.profile_name);
		// The display name is built from the user's firstname and lastname fields.
		String displayName = ParseUtils.getDisplayParseName(user.getString("firstname"),
				user.getString("lastname"));
		profileName.setText(displayName);

		ParseFile thumbphoto = (ParseFile) user.get("thumbnailPhoto");
		// The photo steps run only when the thumbnail file has a non-empty URL; otherwise only the
		// name is updated.
		if (thumbphoto != null && !TextUtils.isEmpty(thumbphoto.getUrl())) {
			// The loading indicator shown here is dismissed in the data callback below, on both
			// success and error.
			showLoading();
			Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
					.borderWidth(2).cornerRadiusDp(40).oval(false).build();
			ImageView imageView = (ImageView) findViewById(R.id.profile_photo);
			imageView.setOnClickListener(getClickListener());
			// The URL stored as the tag is what onUserInteraction reads to open the full-size
			// viewer.
			imageView.setTag(thumbphoto.getUrl());
			// Converts 74 dp to pixels for a square resize. For example, at density 2.0 this gives
			// 148, so the image is cropped to 148 by 148 px.
			int profileAvatarSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
					imageView.getResources().getDisplayMetrics()));
			Picasso.with(getApplicationContext()).load(thumbphoto.getUrl())
					.placeholder(R.drawable.ic_user_avatar_gray).error(R.drawable.ic_user_avatar_gray)
					.resize(profileAvatarSize, profileAvatarSize).centerCrop().transform(transformation)
					.into(imageView);

			// apply fastblur photo
			thumbphoto.getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException err) {
					// The indicator is dismissed before the error check so a failed download does
					// not leave it showing.
					dismissLoading();
					if (err == null) {
						// The same bytes are decoded again and blurred with radius 6 to fill the
						// background view.
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						Bitmap blurredBitmap = ImageUtils.fastblur(bitmap, 6);
						ImageView backgroundView = (ImageView) OthersProfileActivity.this
								.findViewById(R.id.profile_original_photo);
						backgroundView.setImageBitmap(blurredBitmap);
					}
				}
			});
		}
	}

	/**
	 * Refresh user's bottom information
	 */
	void refreshUserProfile(final ParseUser user) {
		// fetchIfNeededInBackground loads the user's fields only when the object has no data yet.
		// The same user instance is then used to populate the header.
		if (user != null) {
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applies the tab highlight for the current page whenever the window regains focus.
		if (hasFocus && mPager != null) {
			updateTabStatus(mPager.getCurrentItem());
		}
	}

	////////////////////////////////////////////////////////////////
	// OnUserInteractionListener
	////////////////////////////////////////////////////////////////

	@Override
	public void onUserInteraction(View view) {
		// A tap on the avatar opens the viewer only after a photo URL has been tagged on it. Taps
		// on any other view go to the base class.
		switch (view.getId()) {
		case R.id.profile_photo: {
			String photoUrl = (String) view.getTag();
			if (!TextUtils.isEmpty(photoUrl)) {
				Intent toViewer = new Intent(OthersProfileActivity.this, ProfileImageViewerActivity.class);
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
