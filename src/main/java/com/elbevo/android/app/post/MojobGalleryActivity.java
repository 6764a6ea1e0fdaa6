/*
 * Shows a grid of stock photos for one job category and opens a tapped photo full screen. The
 * category key arrives as JSON in the launching intent. setupViews parses it, sets the localized
 * title and builds a GalleryAdapter that looks the key up in a static map of drawable id arrays.
 * The static layoutParams field is sized from the screen width in setupViews and read by every
 * getView call, so the adapter depends on setupViews having run first. A tapped cell's drawable id
 * is passed, together with all of this activity's extras, to ImageViewerActivity.
 */
package com.elbevo.android.app.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elbevo.android.R;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MojobGalleryActivity extends BaseActivity {
    /**
     * Square cell size shared by every GalleryAdapter instance; it stays null until setupViews
     * runs, and each later call overwrites it for all instances.
     */
    private static AbsListView.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        super.setupActionBar();
        setupViews();
    }

    /**
     * The intent must carry the category JSON, because its category key drives both the screen
     * title and which photos the grid shows.
     */
    void setupViews() {
        String json = getIntent().getStringExtra("GalleryData.Intent");
        GalleryData data = JSONParser.parse(json, GalleryData.class);

        // The same category key feeds both this title lookup and the adapter built below.
        String title = CategoryAdapter.getLocalizedStringByCategoryKey(getApplicationContext(), data.getCategoryKey());
        setTitle(title);

        GridView gridView = (GridView) findViewById(R.id.gallery_photos);
        final GalleryAdapter galleryAdapter = new GalleryAdapter(getLayoutInflater(), data.getCategoryKey());
        gridView.setAdapter(galleryAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is a drawable resource id, so the viewer receives the image
                // to show rather than a position.
                gotoImageViewer(galleryAdapter.getItem(position));
            }
        });

        // Integer division by three gives the cell edge, e.g. a 1080 px wide screen yields 360 by
        // 360 cells, and 1081 px also yields 360. The grid builds its cells in a later layout
        // pass, after this assignment, which is why setting it after setAdapter still works.
        int width = getResources().getDisplayMetrics().widthPixels / 3;
        layoutParams = new AbsListView.LayoutParams(width, width);
    }

    /**
     * Forwards every extra of the current intent, including the gallery JSON, and adds the chosen
     * drawable id, so the viewer gets both the category and the photo.
     */
    void gotoImageViewer(Integer imageResId) {
        Intent toImageViewer = new Intent(this, ImageViewerActivity.class);
        toImageViewer.putExtras(getIntent());
        toImageViewer.putExtra("ImageViewerActivity.Intent", imageResId);
        startActivity(toImageViewer);
    }

    /**
     * Closes this screen whenever a GalleryData event is delivered here. The list activity has the
     * same handler, so one such event can close both screens.
     */
    public void onEventMainThread(GalleryData event) {
        finish();
    }

    /**
     * Serves the four stock drawables of one category to a grid, and through its static map also
     * answers which photo is a category's default.
     */
    public static class GalleryAdapter extends BaseAdapter {
        /**
         * Each category array holds exactly four drawable ids; index 0 is the one
         * getDefaultCategoryPhotoResId returns.
         */
        static Integer[] animalCare = new Integer[] {
                R.drawable.animal_1,
                R.drawable.animal_2,
                R.drawable.animal_3,
                R.drawable.animal_4,
        };

        static Integer[] administration = new Integer[] {
                R.drawable.support_1,
                R.drawable.support_2,
                R.drawable.support_3,
                R.drawable.support_4,
        };

        static Integer[] bar = new Integer[] {
                R.drawable.bar_1,
                R.drawable.bar_2,
                R.drawable.bar_3,
                R.drawable.bar_4,
        };

        static Integer[] beauty = new Integer[] {
                R.drawable.beauty_1,
                R.drawable.beauty_2,
                R.drawable.beauty_3,
                R.drawable.beauty_4,
        };

        static Integer[] campusTask = new Integer[] {
                R.drawable.task_1,
                R.drawable.task_2,
                R.drawable.task_3,
                R.drawable.task_4,
        };

        static Integer[] childCare = new Integer[] {
                R.drawable.care_1,
                R.drawable.care_2,
                R.drawable.care_3,
                R.drawable.care_4,
        };

        static Integer[] computer = new Integer[] {
                R.drawable.it_1,
                R.drawable.it_2,
                R.drawable.it_3,
                R.drawable.it_4,
        };

        static Integer[] transport = new Integer[] {
                R.drawable.transport_1,
                R.drawable.transport_2,
                R.drawable.transport_3,
                R.drawable.transport_4,
        };

        static Integer[] design = new Integer[] {
                R.drawable.design_1,
                R.drawable.design_2,
                R.drawable.design_3,
                R.drawable.design_4,
        };

        static Integer[] entertain = new Integer[] {
                R.drawable.entertain_1,
                R.drawable.entertain_2,
                R.drawable.entertain_3,
                R.drawable.entertain_4,
        };

        static Integer[] event = new Integer[] {
                R.drawable.event_1,
                R.drawable.event_2,
                R.drawable.event_3,
                R.drawable.event_4,
        };

        static Integer[] finance = new Integer[] {
                R.drawable.finance_1,
                R.drawable.finance_2,
                R.drawable.finance_3,
                R.drawable.finance_4,
        };

        static Integer[] repair = new Integer[] {
                R.drawable.repair_1,
                R.drawable.repair_2,
                R.drawable.repair_3,
                R.drawable.repair_4,
        };

        static Integer[] home = new Integer[] {
                R.drawable.home_1,
                R.drawable.home_2,
                R.drawable.home_3,
                R.drawable.home_4,
        };

        static Integer[] hotel = new Integer[] {
                R.drawable.hotel_1,
                R.drawable.hotel_2,
                R.drawable.hotel_3,
                R.drawable.hotel_4,
        };

        static Integer[] internship = new Integer[] {
                R.drawable.intern_1,
                R.drawable.intern_2,
                R.drawable.intern_3,
                R.drawable.intern_4,
        };

        static Integer[] other = new Integer[] {
                R.drawable.other_1,
                R.drawable.other_2,
                R.drawable.other_3,
                R.drawable.other_4,
        };

        static Integer[] sports = new Integer[] {
                R.drawable.sports_1,
                R.drawable.sports_2,
                R.drawable.sports_3,
                R.drawable.sports_4,
        };

        static Integer[] tax = new Integer[] {
                R.drawable.tax_1,
                R.drawable.tax_2,
                R.drawable.tax_3,
                R.drawable.tax_4,
        };

        static Integer[] tutoring = new Integer[] {
                R.drawable.tutoring_1,
                R.drawable.tutoring_2,
                R.drawable.tutoring_3,
                R.drawable.tutoring_4,
        };

        static Integer[] ngo = new Integer[] {
                R.drawable.ngo_1,
                R.drawable.ngo_2,
                R.drawable.ngo_3,
                R.drawable.ngo_4,
        };

        static Integer[] writing = new Integer[] {
                R.drawable.writing_1,
                R.drawable.writing_2,
                R.drawable.writing_3,
                R.drawable.writing_4,
        };

        /**
         * Maps each of the 22 category string keys registered in the static block to its photo
         * array. Lookups return the shared array itself, which the constructor then copies into
         * its own list.
         */
        static Map<String, Integer[]> categoryStringKeyGalleryMap = new HashMap<String, Integer[]>();
        static {
            categoryStringKeyGalleryMap.put("z201-campus-tasks", campusTask);
            categoryStringKeyGalleryMap.put("z202-internships", internship);
            categoryStringKeyGalleryMap.put("z203-tutoring-teaching", tutoring);
            categoryStringKeyGalleryMap.put("z204-fix-it", repair);
            categoryStringKeyGalleryMap.put("z205-hotel-tourism", hotel);
            categoryStringKeyGalleryMap.put("z206-restaurant-bar", bar);
            categoryStringKeyGalleryMap.put("z207-event-catering", event);
            categoryStringKeyGalleryMap.put("z208-writing-editing", writing);
            categoryStringKeyGalleryMap.put("z209-delivery-transportation", transport);
            categoryStringKeyGalleryMap.put("z210-home-garden", home);
            categoryStringKeyGalleryMap.put("z211-administration-support", administration);
            categoryStringKeyGalleryMap.put("z212-computers-it", computer);
            categoryStringKeyGalleryMap.put("z213-volunteering-ngo", ngo);
            categoryStringKeyGalleryMap.put("z214-finance-accounting", finance);
            categoryStringKeyGalleryMap.put("z215-tax-legal", tax);
            categoryStringKeyGalleryMap.put("z216-design-marketing", design);
            categoryStringKeyGalleryMap.put("z217-entertainment-acting", entertain);
            categoryStringKeyGalleryMap.put("z218-sports-personal", sports);
            categoryStringKeyGalleryMap.put("z219-beauty-personal", beauty);
            categoryStringKeyGalleryMap.put("z220-child-elderly", childCare);
            categoryStringKeyGalleryMap.put("z221-animal-care", animalCare);
            categoryStringKeyGalleryMap.put("z222-other", other);
        }

        private List<Integer> items = new ArrayList<Integer>();
        private LayoutInflater inflater;
        private String categoryKey;

        GalleryAdapter(LayoutInflater inflater, String categoryKey) {
            this.inflater = inflater;
            this.categoryKey = categoryKey;

            // An unknown or null key leaves items empty, so the grid shows no cells instead of
            // failing.
            if (categoryStringKeyGalleryMap.containsKey(categoryKey)) {
                items.addAll(Arrays.asList(categoryStringKeyGalleryMap.get(categoryKey)));
            }
        }

        /**
         * Returns the category's first photo, or 0 for an unregistered key, since 0 is not a valid
         * resource id and callers can test for it.
         */
        public static int getDefaultCategoryPhotoResId(String categoryStringKey) {
            return categoryStringKeyGalleryMap.containsKey(categoryStringKey) ?
                    categoryStringKeyGalleryMap.get(categoryStringKey)[0] : 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Integer getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions can double as ids because items is only filled in the constructor and
            // never changes afterwards.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inSampleSize 8 keeps every eighth pixel in each dimension, so a 2048 by 1536
            // drawable decodes to 256 by 192, one sixty-fourth of the pixels. inScaled lets
            // density scaling apply as well.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            options.inPurgeable = true;
            options.inScaled = true;

            // convertView is not reused: each call builds a fresh ImageView and decodes the bitmap
            // again.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Bitmap bmp = BitmapFactory.decodeResource(imageView.getResources(), items.get(position), options);
            imageView.setImageBitmap(bmp);
            // FIT_XY replaces the CENTER_CROP set above, so the bitmap is stretched to fill the
            // square cell whatever its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Copies the shared static params so each cell gets its own instance. layoutParams
            // must already have been set by setupViews, because the copy reads its width and
            // height.
            imageView.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
            return imageView;
        }
    }
}
