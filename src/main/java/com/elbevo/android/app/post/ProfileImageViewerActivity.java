/*
 * Shows one profile image in a TouchImageView, loaded through Universal Image Loader. The image
 * URL comes from the intent extra named by INENT_KEY_PHOTO_ID. When that extra is null or empty,
 * no request is made and the view keeps what the layout gives it.
 */
package com.elbevo.android.app.post;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.custom.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ProfileImageViewerActivity extends BaseActivity {
	public static final String INENT_KEY_PHOTO_ID = "ProfileImageViewerActivity.Intent_Photo_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_imageviewer);
		super.setupActionBar();
		setupView();
	}


	void setupView() {
		setTitle(R.string.menu_profile);
		TouchImageView imageView = (TouchImageView) findViewById(R.id.gallery_image_viewer);
		// The extra's value is passed unchanged to the loader as the image URI.
		String photoUrl = getIntent().getStringExtra(INENT_KEY_PHOTO_ID);
		
		if(!TextUtils.isEmpty(photoUrl)) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
			
			
			// The listener shows the loading indicator when the request starts and hides it on
			// failure, completion or cancellation, so it is cleared however the request ends. The
			// trailing null means no progress listener.
			ImageLoader.getInstance().displayImage(photoUrl, imageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					showLoading();
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					dismissLoading();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					dismissLoading();
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					dismissLoading();
				}
			}, null);
		}
	}
	
	
}
