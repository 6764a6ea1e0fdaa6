/*
 * Lists the job categories and opens the photo gallery for the one tapped. CategoryAdapter
 * supplies the category keys. A click wraps the key in a GalleryData, serializes it with
 * JSONParser and sends it as an intent extra to MojobGalleryActivity, which parses it back.
 */
package com.elbevo.android.app.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbevo.android.R;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.JSONParser;

public class MojobGalleryListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galleries);
        super.setupActionBar();
        setupViews();
    }

    void setupViews() {
        setTitle(R.string.post_mojob_gallery);
        final CategoryAdapter adapter = new CategoryAdapter(getLayoutInflater());
        ListView categoryListView = (ListView) findViewById(R.id.gallery_categories);

        categoryListView.setAdapter(adapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the category string key that the gallery later matches
                // against its photo map.
                String categoryKey = adapter.getItem(position);
                GalleryData galleryData = new GalleryData();
                galleryData.setCategoryKey(categoryKey);

                Intent toGallery = new Intent(MojobGalleryListActivity.this, MojobGalleryActivity.class);
                toGallery.putExtra(GalleryData.INENT_KEY_GALLERYDATA,
                        JSONParser.toJson(galleryData));
                startActivity(toGallery);
            }
        });
    }

    /**
     * Finishes on any delivered GalleryData event, just as the gallery screen does.
     */
    public void onEventMainThread(GalleryData event) {
        finish();
    }
}
