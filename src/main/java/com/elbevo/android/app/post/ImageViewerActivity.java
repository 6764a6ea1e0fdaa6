/*
 * Previews one drawable resource as a candidate gallery photo and lets the user pick it. The
 * resource id comes from the launching intent and falls back to the default job image if the extra
 * is missing. Choosing any menu item parses the GalleryData JSON extra, stores that resource id in
 * it, posts it on the Notify data bus and closes the activity.
 */
package com.elbevo.android.app.post;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;

public class ImageViewerActivity extends BaseActivity {

    public static final String INENT_KEY_PHOTO_ID = "ImageViewerActivity.Intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewer);
        super.setupActionBar();

        setupView();
    }

    void setupView() {

        setTitle(R.string.post_select_photo);
        int imageResId = getIntent().getIntExtra(INENT_KEY_PHOTO_ID, R.drawable.ic_job_default_img);
        ImageView imageView = (ImageView) findViewById(R.id.gallery_image_viewer);
        imageView.setImageResource(imageResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Every item id reaches this default branch, so any menu item, not just the one from
            // the select menu, posts the photo and finishes.
            default:
                // Read again with the same default as setupView, so the posted id matches the
                // image on screen.
                int imageResId = getIntent().getIntExtra(INENT_KEY_PHOTO_ID, R.drawable.ic_job_default_img);
                String json = getIntent().getStringExtra(GalleryData.INENT_KEY_GALLERYDATA);
                GalleryData data = JSONParser.parse(json, GalleryData.class);
                data.setGallaryPhotoResId(imageResId);
                Notify.Data.post(data);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
