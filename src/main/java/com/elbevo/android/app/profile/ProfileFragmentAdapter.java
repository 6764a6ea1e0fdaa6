/*
 * Supplies the three profile pages to a ViewPager, each created once in the constructor and given
 * the same copied profile Bundle as its arguments when requested.
 */
package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseFragment;

import java.util.Arrays;
import java.util.List;

public class ProfileFragmentAdapter extends FragmentPagerAdapter {

	final List<BaseFragment> fragments;
	final List<Integer> icons;
	/**
	 * The smaller of the page and icon list sizes, which is 3 here.
	 */
	final int size;

	Bundle profileData = new Bundle();

	public ProfileFragmentAdapter(FragmentManager fm, Bundle data) {
		super(fm);
		fragments = Arrays.asList(new BaseFragment[] {
				new UserDetailFragment(),
				new UserPostedJobsFragment(),
				new UserCompletedJobsFragment()
				});
		icons = Arrays.asList(new Integer[] { R.drawable.button_selector_user_detail,
				R.drawable.button_selector_user_posted_job, R.drawable.button_selector_user_completed_job });
		size = Math.min(fragments.size(), icons.size());

		// Copies the caller's entries into this adapter's own Bundle.
		profileData.putAll(data);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the pre-created instance for the position rather than a new one, and every page
		// shares the same argument Bundle.
		BaseFragment aFragment = fragments.get(position);
		aFragment.setArguments(profileData);
		return aFragment;
	}

	@Override
	public int getCount() {
		return size;
	}

}
