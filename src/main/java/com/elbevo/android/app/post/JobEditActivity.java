/*
 * Lets a user edit an existing job posting and save it back to the Parse "Jobs" class. onCreate
 * parses the job JSON from the intent. setupEditView then fills the form, centres an AMap or
 * Google map depending on whether the user is in China, and downloads the job's stored images into
 * the photo slots. Dialog and event handlers keep the chosen duration, category, currency,
 * location and per-slot image bytes in fields. asyncSaveJob validates and keyword-screens the
 * text, uploads every slot's bytes, saves the job and then shares it to Weibo or Facebook when the
 * share box is checked.
 */
package com.elbevo.android.app.post;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.profile.SettingsActivity;
import com.elbevo.android.app.profile.weibo.WBAuthActivity;
import com.elbevo.android.app.profile.weibo.WBMeAsyncTask;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.GalleryUtils;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Dialog, loading, logging and click-listener helpers such as showOptionsDialog, showLoading, log
 * and getClickListener are inherited rather than defined here, and onUserInteraction overrides the
 * base class's handler.
 */
public class JobEditActivity extends BaseActivity {
    private View rootView;

    /**
     * Intent extra key whose value is the job serialized as JSON. onCreate parses it into
     * MojobData with JSONParser, so the extra must be present for the screen to open.
     */
    public static final String INTENT_KEY_DATA = "JobEditActivity.Intent.Data";
    /**
     * The job being edited. asyncSaveJob copies its job id onto the object it saves, so the save
     * carries the same object id as the loaded job.
     */
    private MojobData editData;
    /**
     * Counts the stored images loadPhoto has handled, whether downloaded, failed or skipped. A
     * download callback dismisses the loading indicator when this count equals the total image
     * count passed to it.
     */
    private final AtomicInteger loadCounts = new AtomicInteger(0);

    /**
     * Display options for the company logo URL: cache in memory and on disk, and honour EXIF
     * orientation.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    /**
     * Image bytes per photo slot, keyed by the slot's ImageView id (photo1 to photo4 or the
     * company logo). A slot has a key only while it holds an image. showPhotoOptionsDialog uses
     * this to decide whether to offer delete, and asyncSaveJob uses it to decide which files to
     * upload. The concurrent map lets onEventAsync add entries while UI code reads the map.
     */
    Map<Integer, byte[]> mPhotoData = new ConcurrentHashMap<Integer, byte[]>();
    /**
     * TIME_DURATION_UNSET means not chosen and makes ensureRequiredFields fail.
     */
    long mTimeDuration = TIME_DURATION_UNSET;
    /**
     * String resource id of the chosen category. Integer.MIN_VALUE means none is chosen, and
     * ensureRequiredFields rejects that.
     */
    int mCategoryResId = Integer.MIN_VALUE;

    String syslang = Locale.getDefault().getLanguage();
    /**
     * Currency list for the device language. Its first entry is the default, which setupEditView
     * replaces with the job's stored currency and resetViewsAndData restores.
     */
    final MojobPublishCurrency[] currencies = MojobPublishCurrency.getCurrencies(syslang);
    MojobPublishCurrency mPublishCurrency = currencies[0];
    /**
     * Views that receive the shared click listener in setupEditView. Some ids exist only in one of
     * the two inflated viewlets, so ids that are not found are skipped there.
     */
    private int[] viewIdsForListeners = new int[]{R.id.post_action_photo1, R.id.post_action_photo2,
            R.id.post_action_photo3, R.id.post_action_photo4,
            R.id.post_action_publish,
            R.id.post_time_duration,
            R.id.post_action_reset_price,
            R.id.post_category,
            R.id.post_action_change_currency, R.id.post_company_logo, R.id.post_required_skills};
    private ViewGroup container;
    /**
     * Only one map handle is set, chosen by isUserInChina. asyncSaveJob writes a geo point only
     * when mGoogleMap or mAMap is non-null.
     */
    private GoogleMap mGoogleMap;
    /**
     * Last location the map was moved to. animateToLocation and the AMap addMarker set it. It
     * becomes the saved job's geo point and is passed to the location picker.
     */
    private LatLng mJobLatLng;
    private AMap mAMap;
    /**
     * Maps each localized duration label to seconds and is filled by initDurationMappings.
     * showDurationOptions looks up the picked label here, so both must build their labels from the
     * same string resources.
     */
    private Map<String, Long> mDurationMappings = new HashMap<String, Long>();
    /**
     * View id of the slot the next chosen image goes into. It is set on a slot click before any
     * picker opens and read again when the picker result or gallery event arrives, so it must not
     * change in between.
     */
    private int mPhotoIdInEditing;
    /**
     * Decides whether asyncSaveJob writes the company fields and takes the cover from the logo.
     * setupEditView sets it from the loaded job's isCompanyJob.
     */
    private Action mPostAction = Action.PostAsPerson;
    /**
     * Lowercased banned and flagged keywords from ParseConfig. asyncSaveJob adds to these sets on
     * each save attempt, so they only grow while the activity lives.
     */
    private Set<String> mBannedKeyWords = new HashSet<String>();
    private Set<String> mFlaggedKeyWords = new HashSet<String>();
    /**
     * A saved job waiting for a Weibo token. onEventMainThread(Oauth2AccessToken) resumes sharing
     * it only while this is non-null, and a successful share clears it.
     */
    private ParseObject mPendingShareJob;
    /**
     * Bytes of the lowest-id uploaded slot, sent as the Weibo picture. An empty array makes
     * shareToWeiBo fall back to the app icon.
     */
    private byte[] mPendingShareCoverPhotoData = new byte[0];

    /**
     * The layout is chosen before setupActionBar and setupEditView run, because both look up views
     * in it. When in China, setupEditView later looks for the AMap fragment, and otherwise for the
     * Google map fragment. initDurationMappings runs here so the duration dialog can resolve
     * labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean userInChina = this.getMojobApplication().isUserInChina();
        if (userInChina) {
            setContentView(R.layout.fragment_post_zh);
        } else {
            setContentView(R.layout.fragment_post);
        }
        super.setupActionBar();
        setTitle(R.string.edit_job);
        initDurationMappings();
        String dataJson = this.getIntent().getStringExtra(INTENT_KEY_DATA);
        // setupEditView dereferences the parsed object immediately, so a missing or unparsable
        // extra is not tolerated.
        MojobData data = JSONParser.parse(dataJson, MojobData.class);
        editData = data;
        setupEditView(data);
    }

    /**
     * URI the camera writes into. It is read back when the REQUEST_TAKE_PHOTO result arrives.
     * loadIntoImageView also overwrites it with whatever URI it loads.
     */
    private Uri mCapturedImageUri;

    /**
     * Inserts an empty MediaStore image row first, so the camera app has an output URI for the
     * full-size photo. The result comes back through onActivityResult under REQUEST_TAKE_PHOTO.
     */
    private void shootPhoto() {
        String fileName = SettingsActivity.captureImageFileName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        mCapturedImageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Opens the in-app gallery without waiting for a result. A pick is applied by the GalleryData
     * handlers, which fill the slot named by mPhotoIdInEditing.
     */
    void goTomojobGallery() {
        Intent intent = new Intent(this, MojobGalleryListActivity.class);
        startActivity(intent);
    }

    /**
     * Request codes are 0x200 (512) for the device picker and 0x201 (513) for the camera.
     * onActivityResult handles only these two.
     */
    public static final int REQUEST_CHOOSE_FROM_GALLERY = 0x200;
    public static final int REQUEST_TAKE_PHOTO = REQUEST_CHOOSE_FROM_GALLERY + 1;

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // setType clears the data URI given to the constructor, so the intent that is sent asks to
        // get content of any image type.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSE_FROM_GALLERY);
    }

    /**
     * Offers camera, device library and in-app gallery. A fourth delete entry appears only when
     * the slot in mPhotoIdInEditing already has bytes in mPhotoData.
     */
    void showPhotoOptionsDialog() {
        String[] options = new String[]{
                getString(R.string.settings_take_photo),
                getString(R.string.settings_choose_library),
                getString(R.string.settings_choose_mojob_library)};

        if (mPhotoData.containsKey(mPhotoIdInEditing)) {
            options = new String[]{
                    getString(R.string.settings_take_photo),
                    getString(R.string.settings_choose_library),
                    getString(R.string.settings_choose_mojob_library),
                    getString(R.string.delete)};
        }

        showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog index picks the action. Index 0, the take-photo entry, falls through
                // to default.
                switch (which) {
                    case 1:
                        pickPhoto();
                        break;
                    case 2:
                        goTomojobGallery();
                        break;
                    // Delete clears both the view and the map entry, so the slot is neither shown
                    // nor uploaded on save.
                    case 3:
                        ImageView imageView = (ImageView) findViewById(mPhotoIdInEditing);
                        imageView.setImageBitmap(null);
                        mPhotoData.remove(mPhotoIdInEditing);
                        break;
                    default:
                        shootPhoto();
                        break;
                }
            }
        });
    }

    /**
     * Decodes imgUri into the slot named by mPhotoIdInEditing, shows it, and stores the bytes
     * produced by ImageUtils. Before KitKat it builds a thumbnail from the file path and rotates
     * it through GalleryUtils. From KitKat on it decodes the content stream directly.
     */
    void loadIntoImageView(Uri imgUri) {
        mCapturedImageUri = imgUri;
        ImageView imageView = (ImageView) findViewById(mPhotoIdInEditing);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String filePath = GalleryUtils.getFilePath(this, imgUri);
            Bitmap bitmap = GalleryUtils.getImageThumbnail(getApplicationContext(), imgUri);
            bitmap = GalleryUtils.rotateBitmap(filePath, bitmap);
            imageView.setImageBitmap(bitmap);
            mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
        } else {
            InputStream in = null;
            try {
                in = this.getContentResolver().openInputStream(imgUri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 2 halves both dimensions, so a 4000x3000 photo decodes to
                // 2000x1500, a quarter of the pixels.
                opts.inSampleSize = 2;
                opts.outHeight = 358;
                opts.outWidth = 640;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
                in.close();
                // A stream that does not decode gives null and leaves both the view and mPhotoData
                // as they were.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                }
            } catch (IOException e) {
                // A read failure is only printed, and the slot keeps its previous image.
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the chosen bundled drawable, compresses it to JPEG at quality 70 and stores it for
     * the slot named by mPhotoIdInEditing. The main-thread handler for the same event only shows
     * the drawable, so display and byte preparation do not depend on each other.
     */
    public void onEventAsync(GalleryData data) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), data.getGallaryPhotoResId());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        mPhotoData.put(mPhotoIdInEditing, stream.toByteArray());
        log("onEventAsync decode done");
    }

    /**
     * Shows the picked drawable by its resource id. The bytes to upload come from onEventAsync.
     */
    public void onEventMainThread(GalleryData data) {
        ImageView imageView = (ImageView) findViewById(mPhotoIdInEditing);
        imageView.setImageResource(data.getGallaryPhotoResId());
    }

    /**
     * A new location arrives. Clearing the map removes the old marker before animateToLocation
     * adds one at latLng and updates mJobLatLng. For AMap the Google LatLng is converted to the
     * AMap type.
     */
    public void onEventMainThread(LatLng latLng) {
        if (mGoogleMap != null) {
            mGoogleMap.clear();
            animateToLocation(mGoogleMap, latLng);
        }
        if (mAMap != null) {
            mAMap.clear();
            animateToLocation(mAMap, new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude));
        }
    }

    /**
     * Handles camera and picker results passed in by onActivityResult. Any result other than
     * RESULT_OK is ignored, so cancelling leaves the slot unchanged. Camera results reload from
     * mCapturedImageUri, the URI given to the camera in shootPhoto.
     */
    public void onEventMainThread(PhotoIntentData photoIntentData) {
        if (photoIntentData.getResultCode() == RESULT_OK) {
            if (REQUEST_TAKE_PHOTO == photoIntentData.getRequestCode()) {
                loadIntoImageView(mCapturedImageUri);
            } else if (REQUEST_CHOOSE_FROM_GALLERY == photoIntentData.getRequestCode()) {
                Uri imgUri = photoIntentData.getIntent().getData();
                // The logo slot is decoded here rather than through loadIntoImageView, so its view
                // can be switched to FIT_XY first. Otherwise it uses the same two decode paths.
                if (mPhotoIdInEditing == R.id.post_company_logo) {
                    ImageView companyLogo = (ImageView) findViewById(R.id.post_company_logo);
                    companyLogo.setScaleType(ImageView.ScaleType.FIT_XY);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        String filePath = GalleryUtils.getFilePath(this, imgUri);
                        Bitmap bitmap = GalleryUtils.getImageThumbnail(getApplicationContext(), imgUri);
                        bitmap = GalleryUtils.rotateBitmap(filePath, bitmap);
                        companyLogo.setImageBitmap(bitmap);
                        mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                    } else {
                        InputStream in = null;
                        Uri selectedImageURI = photoIntentData.getIntent().getData();
                        try {
                            in = this.getContentResolver().openInputStream(selectedImageURI);
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inSampleSize = 2;
                            opts.outHeight = 358;
                            opts.outWidth = 640;
                            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
                            in.close();
                            if (bitmap != null) {
                                companyLogo.setImageBitmap(bitmap);
                                mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (imgUri != null) {
                    // A picker result without a data URI is ignored for photo slots.
                    loadIntoImageView(imgUri);
                }
            }
        }
    }

    /**
     * Arrives after the Weibo authorization flow. It acts only when a job is waiting to be shared
     * and the token is non-empty. Storing the token on the Parse user lets later shares skip
     * authorization.
     */
    public void onEventMainThread(Oauth2AccessToken weiboAccessToken) {
        log("weiboAccessToken received");
        if (mPendingShareJob != null && !TextUtils.isEmpty(weiboAccessToken.getToken())) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            currentUser.put("weiboToken", weiboAccessToken.getToken());
            currentUser.saveEventually();
            asyncShareToWeiBo(mPendingShareJob);
        }
    }

    /**
     * Fills the form from the loaded job and starts loading its stored images. The info area is
     * replaced with the company or individual viewlet before listeners are attached and fields are
     * filled, because many of those views live in the viewlet.
     */
    void setupEditView(final MojobData mojobData) {
        // The post-as selector is hidden because the post type comes from the loaded job. The
        // publish button is relabelled as save.
        findViewById(R.id.post_job_as).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.post_action_publish)).setText(R.string.action_save);

        if (mojobData.isCompanyJob()) {
            mPostAction = Action.PostAsCompany;
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.post_info_fields);
            // Emptying the container first means only one viewlet's views are present after
            // inflating.
            frameLayout.removeAllViewsInLayout();
            this.getLayoutInflater().inflate(R.layout.viewlet_post_as_company, frameLayout, true);
        } else {
            mPostAction = Action.PostAsPerson;
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.post_info_fields);
            frameLayout.removeAllViewsInLayout();
            frameLayout.invalidate();
            this.getLayoutInflater().inflate(R.layout.viewlet_post_as_individual, frameLayout, true);
        }
        // setup listeners
        for (int id : viewIdsForListeners) {
            View target = findViewById(id);
            if (target != null) { // For possible null views
                target.setOnClickListener(this.getClickListener());
            }
        }
        TextView jobTitle = (TextView) findViewById(R.id.post_title);
        jobTitle.setText(mojobData.getTitle());
        TextView jobContent = (TextView) findViewById(R.id.post_description);
        jobContent.setText(mojobData.getDescription());

        if (mojobData.isCompanyJob()) {
            TextView companyName = (TextView) findViewById(R.id.post_company_name);
            companyName.setText(mojobData.getCompanyName());
            TextView companyPosition = (TextView) findViewById(R.id.post_company_position);
            companyPosition.setText(mojobData.getCompanyPosition());
            ImageView companyLogo = (ImageView) findViewById(R.id.post_company_logo);
            if (!TextUtils.isEmpty(mojobData.getCompanyLogoUrl())) {
                ImageLoader.getInstance().displayImage(mojobData.getCompanyLogoUrl(), companyLogo, options, null);
            }
        }
        TextView jobDuration = (TextView) findViewById(R.id.post_time_duration);
        // The stored duration is shown through JobDuration and kept in mTimeDuration, so an
        // untouched duration still passes ensureRequiredFields.
        jobDuration.setText(JobDuration.getDisplayDuration(getResources(), mojobData.getDuration()));
        mTimeDuration = mojobData.getDuration();

        // Maps the category index to a key, then to both the display name and the string res id.
        // asyncSaveJob reverses this with the same CategoryAdapter calls.
        String categoryKey = CategoryAdapter.getCategoryKeyByCategoryIndex(mojobData.getCategoryIndex());
        String categoryName = CategoryAdapter.getLocalizedStringByCategoryKey(getApplicationContext(), categoryKey);
        TextView jobCategory = (TextView) findViewById(R.id.post_category);
        mCategoryResId = CategoryAdapter.getCategoryStringResIdByCategoryKey(categoryKey);
        jobCategory.setText(categoryName);

        MojobPublishCurrency mojobPublishCurrency = MojobPublishCurrency.getCurency(mojobData.getCurrency());
        mPublishCurrency = mojobPublishCurrency;
        TextView publishCurrency = (TextView) findViewById(R.id.post_action_change_currency);
        publishCurrency.setText(mojobPublishCurrency.getCurrencyStringResId());

        TextView jobPrice = (TextView) findViewById(R.id.post_action_amount);
        jobPrice.setText(String.valueOf(mojobData.getPriceInNumber()));
        TextView requiredSkills = (TextView) findViewById(R.id.post_required_skills);
        requiredSkills.setText(mojobData.getRequiredSkills());

        boolean userInChina = this.getMojobApplication().isUserInChina();
        if (userInChina) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.post_action_geo_individual_amap);
            // With no AMap fragment, an alert is shown and the method returns. This also skips the
            // image loading below.
            if (mapFragment == null) {
                showAlertInformDialog("cannot load the map component");
                return;
            }
            // If getMap gives null, no map is attached, mAMap stays null and the save writes no
            // geo point.
            final AMap amap = mapFragment.getMap();
            if (amap != null) {
                mAMap = amap;
                amap.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
                        openMapActivity();
                    }
                });
                Location myLocation = getMojobApplication().getMyLocation();
                // A job without a geo point centres on the user's current location when one is
                // known. If neither exists, the map is not moved and mJobLatLng stays unset.
                if (mojobData.getGeoPoint() == null) { // no geo info load user location
                    if (myLocation != null) {
                        animateToLocation(amap, new com.amap.api.maps2d.model.LatLng(myLocation.getLatitude(),
                                myLocation.getLongitude()));
                    }
                } else {
                    animateToLocation(amap, new com.amap.api.maps2d.model.LatLng(mojobData.getGeoPoint().getLatitude(),
                            mojobData.getGeoPoint().getLongitude()));
                }

            }
        } else {
            com.google.android.gms.maps.SupportMapFragment supportMapFragment = (com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.post_action_geo_individual);
            // The Google map arrives asynchronously, and mGoogleMap is only set once it is ready.
            // A save before that writes no geo point.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            mGoogleMap = googleMap;
                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    // open LocationPickerActivity
                                    openMapActivity();
                                }
                            });
                            Location myLocation = getMojobApplication().getMyLocation();
                            if (mojobData.getGeoPoint() == null) { // no geo info load user location
                                if (myLocation != null) {
                                    animateToLocation(googleMap, new LatLng(myLocation.getLatitude(),
                                            myLocation.getLongitude()));
                                }
                            } else {
                                animateToLocation(googleMap, new LatLng(mojobData.getGeoPoint().getLatitude(),
                                        mojobData.getGeoPoint().getLongitude()));
                            }
                        }
                    }
            );
        }
        // The loading indicator stays up until the fetch fails, returns no images, or loadPhoto's
        // counter reaches the image count.
        showLoading();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Jobs");
        query.getInBackground(mojobData.getJobId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    dismissLoading();
                    e.printStackTrace();
                } else {
                    // The job's stored files. They are assigned to slots by list position after
                    // the cover file is moved to the front.
                    List<ParseFile> images = object.getList("images");
                    if (images == null || images.isEmpty()) {
                        dismissLoading();
                    } else {
                        // This moves the file whose URL equals the stored cover URL to the front,
                        // so it fills the first slot. For company jobs that slot is the logo, so
                        // the logo's URL is used.
                        final String firstUrl = mojobData.isCompanyJob() ? mojobData.getCompanyLogoUrl()
                                : mojobData.getCoverPhotoUrl();
                        if (!TextUtils.isEmpty(firstUrl)) {
                            Collections.sort(images, new Comparator<ParseFile>() {
                                @Override
                                public int compare(ParseFile lhs, ParseFile rhs) {
                                    return lhs.getUrl().equals(firstUrl) ? -1 : 0;
                                }
                            });
                        } else if (mojobData.isCompanyJob()) {
                            // A company job with no logo URL gets an empty file at index 0. That
                            // placeholder occupies the logo position, so the real files line up
                            // with photo1 onward.
                            ParseFile localCompanyLogo = new ParseFile(new byte[0]);
                            images.add(0, localCompanyLogo);
                        }
                        // Slot order for assigning files by index. For company jobs, index 0 is
                        // the logo and then photo1 to photo4. For individual jobs, index 0 is
                        // photo1. For example, a company job with three files fills the logo,
                        // photo1 and photo2.
                        final int[] companyJobArray = new int[]{R.id.post_company_logo, R.id.post_action_photo1,
                                R.id.post_action_photo2, R.id.post_action_photo3,
                                R.id.post_action_photo4
                        };
                        final int[] personalJobArray = new int[]{R.id.post_action_photo1,
                                R.id.post_action_photo2, R.id.post_action_photo3, R.id.post_action_photo4
                        };

                        final int size = images.size();
                        for (int i = 0; i < size; i++) {
                            if (mojobData.isCompanyJob()) {
                                loadPhoto(companyJobArray[i], images.get(i), size);
                            } else {
                                loadPhoto(personalJobArray[i], images.get(i), size);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Files without a name or URL are only counted. Others are downloaded in the background. On
     * success the bytes are stored under viewId, so a later save uploads them again, and the
     * bitmap is shown. The counter is incremented before the check whether or not the download
     * failed, so failures still count toward dismissing the loading indicator.
     */
    void loadPhoto(final int viewId, final ParseFile parseFile, final int totalSize) {
        if (TextUtils.isEmpty(parseFile.getName()) || TextUtils.isEmpty(parseFile.getUrl())) {
            loadCounts.incrementAndGet();
        } else {
            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    loadCounts.incrementAndGet();
                    if (e == null) {
                        mPhotoData.put(viewId, data);
                        Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        ImageView photoView = (ImageView) findViewById(viewId);
                        photoView.setImageBitmap(photoBitmap);
                    }
                    if (loadCounts.intValue() == totalSize) {
                        dismissLoading();
                    }
                }
            });
        }
    }

    /**
     * Photo slot clicks record the slot in mPhotoIdInEditing before the dialog opens, because the
     * dialog choices and the returning results read that field.
     */
    @Override
    public void onUserInteraction(View v) {
        switch (v.getId()) {
            case R.id.post_action_photo1:
                mPhotoIdInEditing = v.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo2:
                mPhotoIdInEditing = v.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo3:
                mPhotoIdInEditing = v.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo4:
                mPhotoIdInEditing = v.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_time_duration:
                showTimeOptions();
                break;
            case R.id.post_category:
                showCategoryOptions();
                break;
            case R.id.post_action_reset_price:
                // Clearing the price text makes asyncSaveJob save a price of 0.
                TextView priceTextView = (TextView) findViewById(R.id.post_action_amount);
                priceTextView.setText(null);
                break;
            case R.id.post_action_change_currency:
                showCurrencyOptions();
                break;
            case R.id.post_required_skills:
                showRequiredSkillsOptions();
                break;
            case R.id.post_action_publish:
                // The button is disabled before saving, so a second tap cannot start another save.
                // asyncSaveJob re-enables it on every failure path and resetViewsAndData
                // re-enables it after success.
                enablePublish(false);
                asyncSaveJob();
                break;
            // The logo goes straight to the device picker, so the camera and the in-app gallery
            // are not offered for it.
            case R.id.post_company_logo:
                mPhotoIdInEditing = v.getId();
                pickPhoto();
                break;
        }
    }

    /**
     * The publish view is looked up each time and null-checked, so calls are harmless if it is
     * absent.
     */
    void enablePublish(boolean enable) {
        final View publishView = findViewById(R.id.post_action_publish);
        if (publishView != null) {
            publishView.setEnabled(enable);
        }
    }

    /**
     * Validates the form and screens the title and description. It then builds the job object,
     * uploads each slot's bytes as its own ParseFile and, once every upload succeeds, saves the
     * job. Every early return and failure callback re-enables the publish button.
     */
    void asyncSaveJob() {
        if (!ensureRequiredFields()) {
            enablePublish(true);
            return;
        }
        // With no config, the keyword sets keep whatever they held, which is nothing on the first
        // save, so no text is blocked or flagged.
        final ParseConfig config = getMojobApplication().getParseConfig();
        if (config != null) {
            List<String> banned_keywords = config.getList("banned_keywords");
            if (banned_keywords != null && !banned_keywords.isEmpty()) {
                for (String kword : banned_keywords) {
                    mBannedKeyWords.add(kword.toLowerCase());
                }
            }
            List<String> flagged_keywords = config.getList("flagged_keywords");
            if (flagged_keywords != null && !flagged_keywords.isEmpty()) {
                for (String kword : flagged_keywords) {
                    mFlaggedKeyWords.add(kword.toLowerCase());
                }
            }
        }

        TextView jobTitleTextView = (TextView) findViewById(R.id.post_title);
        String jobTitle = jobTitleTextView.getText().toString();
        TextView jobContentTextView = (TextView) findViewById(R.id.post_description);
        String jobContent = jobContentTextView.getText().toString();

        // A banned word in the title or description blocks the save with an alert naming that
        // word. The title is checked first.
        String bannedTitleWords = containedBannedWord(jobTitle).trim();
        if (!TextUtils.isEmpty(bannedTitleWords)) {
            showAlertInformDialog(String.format(getString(R.string.job_contains_banned_word), bannedTitleWords));
            enablePublish(true);
            return;
        }
        String bannedJobWords = containedBannedWord(jobContent).trim();
        if (!TextUtils.isEmpty(bannedJobWords)) {
            showAlertInformDialog(String.format(getString(R.string.job_contains_banned_word), bannedJobWords));
            enablePublish(true);
            return;
        }
        // Flagged words do not block the save. The job is stored with isFlagged true. The
        // description is checked only when the title had no flagged word.
        boolean isFlagged = false;
        String flaggedTitleWords = containedFlaggedWord(jobTitle);
        if (!TextUtils.isEmpty(flaggedTitleWords)) {
            isFlagged = true;
        }
        if (!isFlagged) {
            String flaggedJobWords = containedFlaggedWord(jobContent);
            if (!TextUtils.isEmpty(flaggedJobWords)) {
                isFlagged = true;
            }
        }

        showLoading();
        TextView jobPriceTextView = (TextView) findViewById(R.id.post_action_amount);
        String jobPrice = jobPriceTextView.getText().toString();
        // An empty price is saved as 0.
        if (TextUtils.isEmpty(jobPrice)) {
            jobPrice = String.valueOf(0);
        }
        TextView requiredSkillsTextView = (TextView) findViewById(R.id.post_required_skills);
        String requiredSkills = requiredSkillsTextView.getText().toString();

        // mCategoryResId is mapped back to a key and then to the stored category index, reversing
        // the lookup done in setupEditView.
        String categoryKey = CategoryAdapter.getCategoryKeyByCategoryStringResId(mCategoryResId);
        int categoryIndex = CategoryAdapter.getCategoryIndexByCategoryKey(categoryKey);
        final ParseObject newJob = ParseObject.create("Jobs");
        // The new object takes the edited job's id, so the fields below are written under that
        // existing object id.
        newJob.setObjectId(editData.getJobId());
        newJob.put("title", jobTitle);
        newJob.put("description", jobContent);
        newJob.put("price", Float.valueOf(jobPrice));
        newJob.put("duration", mTimeDuration);
        newJob.put("category", categoryIndex);
        // hasPush, isCompleted and isCancelled are written as false on every save.
        newJob.put("hasPush", false);
        newJob.put("isFlagged", isFlagged);
        // geo is written only when a map is attached, using the last position passed to
        // animateToLocation or addMarker.
        if (mGoogleMap != null || mAMap != null) {
            newJob.put("geo", new ParseGeoPoint(mJobLatLng.latitude, mJobLatLng.longitude));
        }
        newJob.put("userId", ParseUser.getCurrentUser().getObjectId());
        // The currency code is stored in uppercase.
        newJob.put("currency", mPublishCurrency.getCurrency().toString().toUpperCase());
        newJob.put("isCompleted", false);
        newJob.put("isCancelled", false);
        newJob.put("skills", requiredSkills);

        if (Action.PostAsCompany == mPostAction) {
            TextView companyNameTextView = (TextView) findViewById(R.id.post_company_name);
            String companyName = companyNameTextView.getText().toString();
            TextView companyPositionTextView = (TextView) findViewById(R.id.post_company_position);
            String companyPosition = companyPositionTextView.getText().toString();
            // company job
            newJob.put("isCompanyJob", true);
            newJob.put("companyName", companyName);
            newJob.put("position", companyPosition);
        }
        // When no slot has an image, the category's default drawable goes into photo1. The generic
        // job image is used if the category has none or if decoding throws. This way the job
        // always has at least one image and a cover.
        if (mPhotoData.isEmpty()) { // no images
            int defaultCategoryPhotoId = MojobGalleryActivity.GalleryAdapter.getDefaultCategoryPhotoResId(categoryKey);
            if (defaultCategoryPhotoId == 0) {
                log("cannot get default user id, fallback to default job image");
                defaultCategoryPhotoId = R.drawable.ic_job_default_img;
            }
            Context applicationContext = getApplicationContext();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeResource(applicationContext.getResources(), defaultCategoryPhotoId, null);
            } catch (Exception e) {
                e.printStackTrace();
                defaultCategoryPhotoId = R.drawable.ic_job_default_img;
                bitmap = BitmapFactory.decodeResource(applicationContext.getResources(), defaultCategoryPhotoId, null);
            }
            mPhotoData.put(R.id.post_action_photo1, ImageUtils.convertBitmapToByeteArray(bitmap));
        }

        final List<ParseFile> images = new ArrayList<ParseFile>();
        // Slot ids are sorted ascending, so uploads start in a fixed order and
        // sortedPhotoIds.get(0) names the slot whose bytes are shared to Weibo.
        final List<Integer> sortedPhotoIds = new ArrayList<Integer>(mPhotoData.keySet());
        Collections.sort(sortedPhotoIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        });

        // Records which slot each uploaded file came from, so the company logo's file can be found
        // even though uploads finish in any order.
        final Map<Integer, ParseFile> filesMapping = new HashMap<Integer, ParseFile>();
        for (final Integer photoId : sortedPhotoIds) {
            final ParseFile photo = new ParseFile(mPhotoData.get(photoId));
            photo.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // A failed upload shows an error and re-enables publish. Because images then
                    // never reaches the slot count, the job is not saved.
                    if (e != null) {
                        dismissLoading();
                        showAlertInformDialog(getString(R.string.common_error));
                        enablePublish(true);
                        e.printStackTrace();
                    } else {
                        images.add(photo);
                        filesMapping.put(photoId, photo);
                        // Only the last successful upload passes this check. With three slots, the
                        // third callback sees 3 == 3 and performs the job save.
                        if (images.size() == sortedPhotoIds.size()) {
                            mPendingShareCoverPhotoData = mPhotoData.get(sortedPhotoIds.get(0));
                            dismissLoading();
                            newJob.put("images", images);
                            // For company jobs with a logo, cover and logo are the same file. Other
                            // jobs take the first file to finish uploading as the cover.
                            if (Action.PostAsCompany == mPostAction) {
                                if (filesMapping.containsKey(R.id.post_company_logo)) {
                                    newJob.put("coverPhoto", filesMapping.get(R.id.post_company_logo));
                                    newJob.put("companyLogo", filesMapping.get(R.id.post_company_logo));
                                } else {
                                    newJob.put("coverPhoto", images.get(0));
                                }
                            } else {
                                newJob.put("coverPhoto", images.get(0));
                            }
                            // After a successful save, the job is shared by region and the form is
                            // reset. Then RefreshProfileJobs is posted. Sharing exceptions are
                            // caught, so the reset and notification still happen. A failed save
                            // keeps the form and re-enables publish.
                            newJob.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        try {
                                            boolean userInChina = getMojobApplication().isUserInChina();
                                            if (userInChina) {
                                                asyncShareToWeiBo(newJob);
                                            } else {
                                                shareToFacebook(newJob);
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        resetViewsAndData();
                                        Notify.Action.post(Action.RefreshProfileJobs);
                                    } else {
                                        showAlertInformDialog(getString(R.string.common_error));
                                        enablePublish(true);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

    }

    void asyncShareToWeiBo(final ParseObject jobObject) {
        CheckBox shareCheckBox = (CheckBox) findViewById(R.id.public_share_facebook_switch);
        // The same checkbox gates both the Weibo and the Facebook paths. When it is unchecked, the
        // activity simply finishes.
        if (!shareCheckBox.isChecked()) {
            finish();
        } else {
            mPendingShareJob = jobObject;
            // The job is kept in mPendingShareJob before the token check, so the token event can
            // resume sharing after authorization.
            final String weiboToken = ParseUser.getCurrentUser().getString("weiboToken");

            // With no stored token, the user is asked to log in to Weibo. OK opens WBAuthActivity,
            // and the token handler then resumes the share. Cancel finishes the activity.
            if (TextUtils.isEmpty(weiboToken)) {
                showAlertConfirmDialog(getString(R.string.social_login_weibo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            Intent toWBAuth = new Intent(JobEditActivity.this, WBAuthActivity.class);
                            startActivity(toWBAuth);
                        } else {
                            finish();
                        }
                    }
                }, getString(R.string.ok), getString(R.string.cancel));

            } else {
                // The upload runs on a new thread because shareToWeiBo performs a blocking HTTP
                // request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareToWeiBo(jobObject, weiboToken);
                    }
                }).start();
            }
        }
    }

    /**
     * Does blocking network I/O, so it runs off the main thread. It posts a multipart status
     * update with the app key, access token, status text and picture to the URL from resources,
     * then reacts to the error code in the response.
     */
    void shareToWeiBo(final ParseObject jobObject, String weiboToken) {
        log("sharing ToWeiBo");
        String source = "YOUR_WEIBO_APP_KEY";
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            multipartEntity.addPart("source", new StringBody(source));
            multipartEntity.addPart("access_token", new StringBody(weiboToken));
            String jobTitle = jobObject.getString("title");
            if (jobTitle == null) {
                jobTitle = "";
            }
            // The status is the title cut to at most 120 characters, followed by " via " and the
            // site string. A 150-character title keeps its first 120. A null title is treated as
            // empty, leaving only the suffix.
            multipartEntity.addPart("status", new StringBody(jobTitle.substring(0,
                    Math.min(jobTitle.length(), 120)) + " via " + getString(R.string.mojob_website), Charset.forName("UTF-8")));
            // Without cover bytes, the app icon is sent as the picture.
            if (mPendingShareCoverPhotoData == null || mPendingShareCoverPhotoData.length == 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_96);
                byte[] picByteArray = ImageUtils.convertBitmapToByeteArray(bitmap);
                multipartEntity.addPart("pic", new ByteArrayBody(picByteArray, "coverPhoto.png"));
            } else {
                multipartEntity.addPart("pic", new ByteArrayBody(mPendingShareCoverPhotoData, "coverPhoto.png"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finish();
        }
        HttpPost httpPost = new HttpPost(getString(R.string.weibo_status_upload_url));
        httpPost.setEntity(multipartEntity);
        try {
            String responseBody = EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity(), "UTF-8");
            log("responseBody : " + responseBody);

            // The response is parsed as WeiBoError for every outcome. An error code of 0 is
            // treated as success.
            WBMeAsyncTask.WeiBoError weiBoError = JSONParser.parse(responseBody, WBMeAsyncTask.WeiBoError.class);
            // On an expired token, the stored token is blanked and saved. The share is then
            // retried after 500 ms. Because the token is now empty, asyncShareToWeiBo asks the
            // user to log in again.
            if (weiBoError.isTokenExpired()) {
                ParseUser currentUser = ParseUser.getCurrentUser();
                currentUser.put("weiboToken", "");
                currentUser.saveEventually();
                // runs on a worker thread, so post the retry to the main looper
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        asyncShareToWeiBo(jobObject);
                    }
                }, 500);
            } else if (weiBoError.getError_code() == 0) {
                // Success clears the pending share state and finishes. Any other error code leaves
                // the activity open with nothing shown.
                mPendingShareCoverPhotoData = new byte[0];
                mPendingShareJob = null;
                finish();
            }
        } catch (IOException e) {
            // A network failure is only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    /**
     * When the box is unchecked, the activity finishes. When it is checked and the user is linked
     * to Facebook, a feed post with the title, description, link and cover URL is sent to "me".
     * Its callback only logs, and this path does not finish the activity. When the box is checked
     * but the user is not linked, nothing happens.
     */
    void shareToFacebook(ParseObject jobObject) {
        CheckBox shareCheckBox = (CheckBox) findViewById(R.id.public_share_facebook_switch);
        if (!shareCheckBox.isChecked()) {
            finish();
        } else if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            Bundle parameters = new Bundle();
            parameters.putString("name", jobObject.getString("title"));
            parameters.putString("description", jobObject.getString("description"));
            parameters.putString("link", "http://www.jobboard.example");
            // The picture is added only when the cover file has a URL.
            ParseFile coverPhoto = jobObject.getParseFile("coverPhoto");
            if (coverPhoto != null && !TextUtils.isEmpty(coverPhoto.getUrl())) {
                parameters.putString("picture", coverPhoto.getUrl());
            }
            Request fbShareRequest = new Request(ParseFacebookUtils.getSession(),
                    "me", parameters, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    log("share response :" + response.toString());
                }
            });
            fbShareRequest.executeAsync();
        }
    }

    /**
     * Clears the images of every slot in mPhotoData before the map itself is cleared, because the
     * loop needs its keys. It then restores placeholder texts, the first currency and the unset
     * markers, so another publish fails validation until the form is filled again.
     */
    void resetViewsAndData() {
        for (Integer viewId : mPhotoData.keySet()) {
            ImageView imageView = (ImageView) findViewById(viewId);
            imageView.setImageBitmap(null);
        }
        String syslang = Locale.getDefault().getLanguage();
        final MojobPublishCurrency[] currencies = MojobPublishCurrency.getCurrencies(syslang);
        ((TextView) findViewById(R.id.post_title)).setText(null);
        ((TextView) findViewById(R.id.post_description)).setText(null);
        ((TextView) findViewById(R.id.post_category)).setText(R.string.post_category);
        ((TextView) findViewById(R.id.post_time_duration)).setText(R.string.post_time_duration);
        ((TextView) findViewById(R.id.post_action_amount)).setText(null);
        TextView changeCurrency = (TextView) findViewById(R.id.post_action_change_currency);
        changeCurrency.setText(currencies[0].getCurrencyStringResId());
        TextView requiredSkills = (TextView) findViewById(R.id.post_required_skills);
        requiredSkills.setText(null);
        // Company views are cleared only in company mode, the mode in which they were inflated.
        if (Action.PostAsCompany == mPostAction) {
            TextView companyName = (TextView) findViewById(R.id.post_company_name);
            companyName.setText(null);
            TextView companyPosition = (TextView) findViewById(R.id.post_company_position);
            companyPosition.setText(null);
            ImageView companyLogo = (ImageView) findViewById(R.id.post_company_logo);
            companyLogo.setImageBitmap(null);
        }
        mPhotoData.clear();
        mTimeDuration = TIME_DURATION_UNSET;
        mCategoryResId = Integer.MIN_VALUE;
        mPublishCurrency = currencies[0];
        // enable publish
        enablePublish(true);
    }

    /**
     * Checks the title, description, duration, category, company name and position in that order.
     * It shows one alert for the first missing field and returns false. The company checks are
     * skipped when those views are absent.
     */
    boolean ensureRequiredFields() {
        boolean ensured = false;
        TextView jobTitleTextView = (TextView) findViewById(R.id.post_title);
        String jobTitle = jobTitleTextView.getText().toString();
        if (TextUtils.isEmpty(jobTitle)) {
            log(" job title empty");
            showAlertInformDialog(getString(R.string.mail_empty));
        } else {
            TextView jobContentTextView = (TextView) findViewById(R.id.post_description);
            String jobContent = jobContentTextView.getText().toString();
            if (TextUtils.isEmpty(jobContent)) {
                log("job description empty");
                showAlertInformDialog(getString(R.string.mail_empty));
            } else {
                // Only the unset marker fails here. ASAP (0), TBD (1), durations and picked dates
                // all pass.
                if (mTimeDuration == TIME_DURATION_UNSET) {
                    log("duration empty");
                    showAlertInformDialog(getString(R.string.mail_empty));
                } else if (mCategoryResId == Integer.MIN_VALUE) {
                    log("job category empty");
                    showAlertInformDialog(getString(R.string.mail_empty));
                } else {
                    TextView companyNameTextView = (TextView) findViewById(R.id.post_company_name);
                    if (companyNameTextView != null && TextUtils.isEmpty(companyNameTextView.getText())) {
                        log("job company name empty");
                        showAlertInformDialog(getString(R.string.mail_empty));
                    } else {
                        TextView companyPositionTextView = (TextView) findViewById(R.id.post_company_position);
                        if (companyPositionTextView != null && TextUtils.isEmpty(companyPositionTextView.getText())) {
                            log("Company position empty");
                            showAlertInformDialog(getString(R.string.mail_empty));
                        } else {
                            ensured = true;
                        }
                    }
                }
            }
        }

        return ensured;
    }

    void showCurrencyOptions() {
        String syslang = Locale.getDefault().getLanguage();
        final MojobPublishCurrency[] currencies = MojobPublishCurrency.getCurrencies(syslang);
        String[] options = new String[currencies.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = getString(currencies[i].getCurrencyStringResId());
        }
        showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog index maps back into the same currencies array that built the labels,
                // so label and currency stay aligned.
                mPublishCurrency = currencies[which];
                TextView changeCurrency = (TextView) findViewById(R.id.post_action_change_currency);
                changeCurrency.setText(mPublishCurrency.getCurrencyStringResId());
            }
        });
    }

    /**
     * The picked label is looked up in mDurationMappings to get seconds. For example, the
     * duration_2_week label gives 2 * 7 * 24 * 3600 = 1209600.
     */
    void showDurationOptions() {
        final String[] options = new String[]{
                getString(R.string.duration_tbd),
                getString(R.string.duration_1_day),
                getString(R.string.duration_2_day),
                getString(R.string.duration_3_day),
                getString(R.string.duration_4_day),
                getString(R.string.duration_5_day),
                getString(R.string.duration_6_day),
                getString(R.string.duration_1_week),
                getString(R.string.duration_2_week),
                getString(R.string.duration_1_month),
                getString(R.string.duration_3_month),
                getString(R.string.duration_6_month),
                getString(R.string.duration_1_year),
        };
        showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTimeDuration = mDurationMappings.get(options[which]);
                ((TextView) findViewById(R.id.post_time_duration)).setText(options[which]);
            }
        });
    }

    void showRequiredSkillsOptions() {
        final int[] optionResIds = new int[]{
                R.string.category_20_campus_tasks,
                R.string.category_20_internship,
                R.string.category_20_tutoring,
                R.string.category_20_fix_it,
                R.string.category_20_hotel,
                R.string.category_20_restaurant,
                R.string.category_20_event,
                R.string.category_20_writing,
                R.string.category_20_delivery,
                R.string.category_20_home,
                R.string.category_20_administration,
                R.string.category_20_computer,
                R.string.category_20_ngo,
                R.string.category_20_finance,
                R.string.category_20_tax,
                R.string.category_20_design,
                R.string.category_20_entertainment,
                R.string.category_20_sports,
                R.string.category_20_beauty,
                R.string.category_20_child,
                R.string.category_20_animal,
                R.string.category_20_other
        };

        final String[] options = new String[]{
                getString(R.string.category_20_campus_tasks),
                getString(R.string.category_20_internship),
                getString(R.string.category_20_tutoring),
                getString(R.string.category_20_fix_it),
                getString(R.string.category_20_hotel),
                getString(R.string.category_20_restaurant),
                getString(R.string.category_20_event),
                getString(R.string.category_20_writing),
                getString(R.string.category_20_delivery),
                getString(R.string.category_20_home),
                getString(R.string.category_20_administration),
                getString(R.string.category_20_computer),
                getString(R.string.category_20_ngo),
                getString(R.string.category_20_finance),
                getString(R.string.category_20_tax),
                getString(R.string.category_20_design),
                getString(R.string.category_20_entertainment),
                getString(R.string.category_20_sports),
                getString(R.string.category_20_beauty),
                getString(R.string.category_20_child),
                getString(R.string.category_20_animal),
                getString(R.string.category_20_other)
        };
        showOptionsDialog(getString(R.string.post_required_skills), options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView requiredSkills = (TextView) findViewById(R.id.post_required_skills);
                // Each pick is appended to the skills text, with ", " before every pick after the
                // first. Picking A then B gives "A, B".
                if (TextUtils.isEmpty(requiredSkills.getText())) {
                    requiredSkills.append(options[which]);
                } else {
                    requiredSkills.append(", " + options[which]);
                }
            }
        });
    }

    /**
     * The labels and string ids are built in the same order, so a dialog index maps back to the
     * right category. A Norwegian device language uses an order starting with delivery, tutoring
     * and home, and other languages use the default order. The pick is stored in mCategoryResId,
     * which asyncSaveJob converts to a category index.
     */
    @SuppressWarnings("unused")
    void showCategoryOptions() {
        final int[] optionIds_nb = new int[]{
                R.string.category_20_delivery,
                R.string.category_20_tutoring,
                R.string.category_20_home,
                R.string.category_20_campus_tasks,
                R.string.category_20_internship,
                R.string.category_20_fix_it,
                R.string.category_20_hotel,
                R.string.category_20_restaurant,
                R.string.category_20_event,
                R.string.category_20_writing,
                R.string.category_20_administration,
                R.string.category_20_computer,
                R.string.category_20_ngo,
                R.string.category_20_finance,
                R.string.category_20_tax,
                R.string.category_20_design,
                R.string.category_20_entertainment,
                R.string.category_20_sports,
                R.string.category_20_beauty,
                R.string.category_20_child,
                R.string.category_20_animal,
                R.string.category_20_other
        };

        final int[] optionIds = new int[]{
                R.string.category_20_campus_tasks,
                R.string.category_20_internship,
                R.string.category_20_tutoring,
                R.string.category_20_fix_it,
                R.string.category_20_hotel,
                R.string.category_20_restaurant,
                R.string.category_20_event,
                R.string.category_20_writing,
                R.string.category_20_delivery,
                R.string.category_20_home,
                R.string.category_20_administration,
                R.string.category_20_computer,
                R.string.category_20_ngo,
                R.string.category_20_finance,
                R.string.category_20_tax,
                R.string.category_20_design,
                R.string.category_20_entertainment,
                R.string.category_20_sports,
                R.string.category_20_beauty,
                R.string.category_20_child,
                R.string.category_20_animal,
                R.string.category_20_other
        };
        String[] options_nb = new String[]{
                getString(R.string.category_20_delivery),
                getString(R.string.category_20_tutoring),
                getString(R.string.category_20_home),
                getString(R.string.category_20_campus_tasks),
                getString(R.string.category_20_internship),
                getString(R.string.category_20_fix_it),
                getString(R.string.category_20_hotel),
                getString(R.string.category_20_restaurant),
                getString(R.string.category_20_event),
                getString(R.string.category_20_writing),
                getString(R.string.category_20_administration),
                getString(R.string.category_20_computer),
                getString(R.string.category_20_ngo),
                getString(R.string.category_20_finance),
                getString(R.string.category_20_tax),
                getString(R.string.category_20_design),
                getString(R.string.category_20_entertainment),
                getString(R.string.category_20_sports),
                getString(R.string.category_20_beauty),
                getString(R.string.category_20_child),
                getString(R.string.category_20_animal),
                getString(R.string.category_20_other)
        };
        final int[] resIds;
        final String[] options;
        String sysLang = Locale.getDefault().getLanguage();
        // Only the language code "nb", compared case-insensitively, selects the Norwegian order.
        boolean isNorwegian = "nb".equalsIgnoreCase(sysLang);
        if (isNorwegian) {
            resIds = optionIds_nb;
        } else {
            resIds = optionIds;
        }

        // Outside Norwegian, the labels are rebuilt in optionIds order so they match resIds. For
        // example, index 0 means delivery in the nb order and campus tasks otherwise.
        if (!isNorwegian) {
            options_nb = new String[]{
                    getString(R.string.category_20_campus_tasks),
                    getString(R.string.category_20_internship),
                    getString(R.string.category_20_tutoring),
                    getString(R.string.category_20_fix_it),
                    getString(R.string.category_20_hotel),
                    getString(R.string.category_20_restaurant),
                    getString(R.string.category_20_event),
                    getString(R.string.category_20_writing),
                    getString(R.string.category_20_delivery),
                    getString(R.string.category_20_home),
                    getString(R.string.category_20_administration),
                    getString(R.string.category_20_computer),
                    getString(R.string.category_20_ngo),
                    getString(R.string.category_20_finance),
                    getString(R.string.category_20_tax),
                    getString(R.string.category_20_design),
                    getString(R.string.category_20_entertainment),
                    getString(R.string.category_20_sports),
                    getString(R.string.category_20_beauty),
                    getString(R.string.category_20_child),
                    getString(R.string.category_20_animal),
                    getString(R.string.category_20_other)
            };
        }
        options = options_nb;

        showOptionsDialog(getString(R.string.post_category), options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCategoryResId = resIds[which];
                ((TextView) findViewById(R.id.post_category)).setText(options[which]);
            }
        });
    }

    @SuppressWarnings("unused")
    void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The Calendar began at now, so the picked date keeps the current time of day.
                c.set(year, monthOfYear, dayOfMonth);
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                ((TextView) findViewById(R.id.post_time_duration)).setText(df.format(c.getTime()));
                // A picked date is stored as epoch seconds, the millisecond time divided by 1000,
                // in the same field that otherwise holds ASAP, TBD or a duration in seconds.
                mTimeDuration = c.getTimeInMillis() / 1000;
            }
        }, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // The minimum date is ten seconds before now, so earlier days cannot be chosen while today
        // stays selectable.
        datePicker.setMinDate(new Date().getTime() - 10000);
        datePickerDialog.show();
    }

    void showTimeOptions() {
        final String[] options = new String[]{
                getString(R.string.post_time_asap),
                getString(R.string.post_time_duration), getString(R.string.post_time_date)
        };
        showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // ASAP is stored as 0.
                        mTimeDuration = TIME_DURATION_ASAP;
                        ((TextView) findViewById(R.id.post_time_duration)).setText(R.string.post_time_asap);
                        break;
                    case 1:
                        // This dialog is dismissed and the duration list opens 100 ms later,
                        // posted on a Handler for the current thread.
                        dialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDurationOptions();
                            }
                        }, 100);
                        break;
                    case 2:
                        showDatePicker();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Cancel clears the form before the base class handles the item.
                resetViewsAndData();
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void openMapActivity() {
        Intent toMap = new Intent(this, LocationPickerActivity.class);
        // The current mJobLatLng, serialized to JSON, is passed under the picker's extra key.
        toMap.putExtra(LocationPickerActivity.INENT_KEY_LOCATIONPICKER, JSONParser.toJson(mJobLatLng));
        startActivity(toMap);
    }

    void initDurationMappings() {
        mDurationMappings.put(getString(R.string.duration_tbd), TIME_DURATION_TBD);
        // Values are seconds. A day is 24 * 3600 = 86400, so six days give 518400.
        mDurationMappings.put(getString(R.string.duration_1_day), 1 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_2_day), 2 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_3_day), 3 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_4_day), 4 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_5_day), 5 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_6_day), 6 * 1 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_1_week), 1 * 7 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_2_week), 2 * 7 * 24 * 3600L);
        // A month is counted as 30 days, so one month gives 2592000 and three months give 7776000.
        mDurationMappings.put(getString(R.string.duration_1_month), 1 * 30 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_3_month), 3 * 30 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_6_month), 6 * 30 * 24 * 3600L);
        mDurationMappings.put(getString(R.string.duration_1_year), 31535900L);
    }


    /**
     * Adds a marker at the position on the Google map. Unlike the AMap overload, it does not touch
     * mJobLatLng, because animateToLocation has already set it.
     */
    void addMarker(GoogleMap googleMap, LatLng markerLatLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(markerLatLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32));
        googleMap.addMarker(markerOptions);
    }

    void animateToLocation(final GoogleMap googleMap, final LatLng location) {
        // mJobLatLng is updated before the camera moves, so a save during the animation already
        // uses the new location.
        mJobLatLng = new LatLng(location.latitude, location.longitude);
        CameraUpdate centerPos = CameraUpdateFactory.newLatLng(location);
        googleMap.animateCamera(centerPos, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // Zoom level 12 and the marker are applied only after centring finishes. A
                // cancelled animation leaves no marker and no zoom change.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));
                addMarker(googleMap, location);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    void addMarker(AMap amap, com.amap.api.maps2d.model.LatLng markerLatLng) {
        // This overload also records the location in mJobLatLng, converted to the Google LatLng
        // type used for saving.
        mJobLatLng = new LatLng(markerLatLng.latitude, markerLatLng.longitude);
        com.amap.api.maps2d.model.MarkerOptions markerOptions = new com.amap.api.maps2d.model.MarkerOptions();
        markerOptions.position(markerLatLng);
        markerOptions.icon(com.amap.api.maps2d.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32));
        amap.addMarker(markerOptions);
    }

    void animateToLocation(final AMap amap, final com.amap.api.maps2d.model.LatLng location) {
        // Works like the Google overload: the location is recorded at once, and zoom and marker
        // follow the centring animation.
        mJobLatLng = new LatLng(location.latitude, location.longitude);

        com.amap.api.maps2d.CameraUpdate centerPos = com.amap.api.maps2d.CameraUpdateFactory.newLatLng(new com.amap.api.maps2d.model.LatLng(location.latitude,
                location.longitude));
        amap.animateCamera(centerPos, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {

                com.amap.api.maps2d.model.LatLng latlng = new com.amap.api.maps2d.model.LatLng(location.latitude, location.longitude);
                // Errors while zooming or adding the marker are caught and printed.
                try {
                    amap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory.zoomTo(12));
                    addMarker(amap, location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
            case REQUEST_CHOOSE_FROM_GALLERY:
                // Passes the two photo request codes straight into the PhotoIntentData handler on
                // the calling thread. Other codes are ignored.
                onEventMainThread(new PhotoIntentData(requestCode, resultCode, data));
                break;
        }
    }

    /**
     * Returns the first banned keyword found, or "" when the set or the text is empty. When
     * several keywords match, the one reported depends on HashSet iteration order.
     */
    String containedBannedWord(String text) {
        String match = "";
        if (mBannedKeyWords.isEmpty()) {
            return match;
        }
        if (TextUtils.isEmpty(text)) {
            return match;
        }
        // Text containing Chinese characters is lowercased and stripped of spaces, and any keyword
        // appearing as a substring matches.
        if (ParseUtils.containsChineseCharacter(text)) {
            String query = text.toLowerCase().replace(" ", "");
            for (String kword : mBannedKeyWords) {
                if (query.indexOf(kword) >= 0) {
                    match = kword;
                    break;
                }
            }
        } else {
            // Other text is padded with spaces, and a keyword must appear between spaces. With
            // "cash", "Quick Cash job" matches, but "cashier" and "cash!" do not.
            String queryWithSpace = " " + text.toLowerCase() + " ";
            for (String kword : mBannedKeyWords) {
                if (queryWithSpace.indexOf(" " + kword + " ") >= 0) {
                    match = kword;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Applies the same matching rules as containedBannedWord to the flagged keyword set.
     */
    String containedFlaggedWord(String text) {
        String match = "";
        if (mFlaggedKeyWords.isEmpty()) {
            return match;
        }
        if (TextUtils.isEmpty(text)) {
            return match;
        }
        if (ParseUtils.containsChineseCharacter(text)) {
            String query = text.toLowerCase().replace(" ", "");
            for (String kword : mFlaggedKeyWords) {
                if (query.indexOf(kword) >= 0) {
                    match = kword;
                    break;
                }
            }
        } else {
            String queryWithSpace = " " + text.toLowerCase() + " ";
            for (String kword : mFlaggedKeyWords) {
                if (queryWithSpace.indexOf(" " + kword + " ") >= 0) {
                    match = kword;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Long.MIN_VALUE as the unset marker cannot collide with ASAP, TBD, positive durations or
     * epoch-second dates.
     */
    public static final long TIME_DURATION_UNSET = Long.MIN_VALUE;
    public static final long TIME_DURATION_ASAP = 0; // ASAP means -> immediately
    public static final long TIME_DURATION_TBD = 1; // TBD means the time duration is unknown or need more communication
}
