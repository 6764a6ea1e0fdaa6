/*
 * Shows a job's photos as a swipeable pager with one page per photo URL. onCreate sets the layout
 * and action bar first, because setupView looks up the pager view in that layout. setupView reads
 * the job as a JSON string from the intent extra, parses it into MojobData, and passes its photo
 * URL list to ImagePagerAdapter. The adapter builds one ImageViewFragment per URL up front.
 */
package com.elbevo.android.app.post;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

public class PagerImageViewerActivity extends BaseActivity {
	/**
	 * The key string ends with a space, so a sender must use this constant for its extra to be
	 * found.
	 */
	public static final String INENT_KEY_JOB_DATA = "PagerImageViewerActivity.Intent.JOB_DATA ";
	
	ImagePagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_page_image_viewer);
		super.setupActionBar(true);
		setupView();
	}


	void setupView() {
		String jobJson = getIntent().getStringExtra(INENT_KEY_JOB_DATA);
		MojobData jobData = JSONParser.parse(jobJson, MojobData.class);
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.photo_pager);
		mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), jobData.getPhotoUrls());
		viewPager.setAdapter(mPagerAdapter);
	}
	
	
	static class ImagePagerAdapter extends FragmentPagerAdapter {
		private List<String> photoUrls = new ArrayList<String>();
		/**
		 * Every fragment is created in the constructor, so getItem only returns a prebuilt page
		 * and getCount equals the number of URLs. An empty URL list gives a pager with no pages.
		 */
		private List<ImageViewFragment> fragments = new ArrayList<ImageViewFragment>();

		ImagePagerAdapter(FragmentManager fm, List<String> photoUrls) {
			super(fm);
			this.photoUrls.addAll(photoUrls);
			
			for(String photoUrl : photoUrls) {
				ImageViewFragment fragment = new ImageViewFragment();
				Bundle args = new Bundle();
				// The URL is passed to each fragment under the key it reads.
				args.putString(ImageViewFragment.BUNDLE_KEY_PHOTO_URL, photoUrl);
				fragment.setArguments(args);
				
				fragments.add(fragment);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
