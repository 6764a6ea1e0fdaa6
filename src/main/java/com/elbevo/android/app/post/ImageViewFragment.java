/*
 * Shows one photo, named by a URL in the fragment arguments, in the layout's ImageView.
 * onViewCreated schedules loadImage 100 ms later, and loadImage hands the URL to Universal Image
 * Loader with memory and disk caching and EXIF orientation turned on. Each loader callback posts a
 * loading action on the Notify event bus: ShowLoading when loading starts, and DismissLoading on
 * failure, completion or cancellation. A loading indicator shown at the start is therefore cleared
 * on every outcome.
 */
package com.elbevo.android.app.post;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageViewFragment extends BaseFragment {

    /**
     * Arguments key for the photo URL; loadImage reads it from getArguments(), so callers must set
     * the arguments before the view is created.
     */
    public static final String BUNDLE_KEY_PHOTO_URL = "WebViewData.BUNDLE_PHOTO_URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout root's layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_imageview, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load the image after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs on the thread that called onViewCreated, because new Handler() binds to
                // that thread's looper.
                loadImage(view);
            }
        }, 100);
    }

    void loadImage(View rootView) {

        String photoUrl = getArguments().getString(BUNDLE_KEY_PHOTO_URL);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image_viewer_photo_view);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The trailing null is the progress listener, so no download progress is reported.
        ImageLoader.getInstance().displayImage(photoUrl, imageView, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Notify.Action.post(Action.ShowLoading);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Notify.Action.post(Action.DismissLoading);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Notify.Action.post(Action.DismissLoading);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Notify.Action.post(Action.DismissLoading);

            }
        }, null);
    }
}
