/*
 * Runs a job-posting form: it gathers a title, description, price and currency, a duration or
 * date, a category, skills, photos or a company logo, and a map position, then checks them and
 * saves a "Jobs" object through Parse. Clicks arrive through onUserInteraction. Camera and gallery
 * results, map positions, post-as choices and Weibo tokens arrive as onEvent handlers, which write
 * shared fields such as mPhotoData, mPhotoIdInEditing and mJobLatLng. Publishing runs
 * asyncSaveJob, which validates, screens words, uploads each photo, saves once every upload
 * succeeds, then shares and resets. A post-as picker covers the form until a mode is chosen.
 */
package com.elbevo.android.app.post;

import android.app.Activity;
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
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.NYXDigital.NiceSupportMapFragment;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.appsflyer.AppsFlyerLib;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elbevo.android.R;
import com.elbevo.android.app.TabFragment;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.profile.LoginRegisterActivity;
import com.elbevo.android.app.profile.SettingsActivity;
import com.elbevo.android.app.profile.weibo.WBAuthActivity;
import com.elbevo.android.app.profile.weibo.WBMeAsyncTask;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.GalleryUtils;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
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

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PostFragment extends BaseFragment {
    /**
     * Request codes passed to the activity's startActivityForResult. The result comes back as a
     * PhotoIntentData event, and its handler compares the request code with these two values to
     * choose camera or gallery handling.
     */
    public static final int REQUEST_CHOOSE_FROM_GALLERY = 0x300;
    public static final int REQUEST_TAKE_PHOTO = REQUEST_CHOOSE_FROM_GALLERY + 1;
    /**
     * Codes stored in mTimeDuration and saved as the job's duration. 0 means as soon as possible
     * and 1 means to be decided. Other values are seconds from initDurationMappings or epoch
     * seconds from showDatePicker. Long.MIN_VALUE marks that nothing has been chosen yet, which
     * ensureRequiredFields rejects.
     */
    public static final long TIME_DURATION_ASAP = 0;
    public static final long TIME_DURATION_TBD = 1;
    public static final long TIME_DURATION_UNSET = Long.MIN_VALUE;
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).build();
    /**
     * Encoded photo bytes, keyed by the id of the ImageView that shows them: a photo slot or the
     * company logo. asyncSaveJob sorts the keys to set the upload order, and the photo dialog
     * offers delete only for a key that is present.
     */
    Map<Integer, byte[]> mPhotoData = new ConcurrentHashMap<Integer, byte[]>();
    /**
     * Both start at sentinels that ensureRequiredFields treats as not chosen; resetViewsAndData
     * restores them after each post.
     */
    long mTimeDuration = TIME_DURATION_UNSET;
    int mCategoryResId = Integer.MIN_VALUE;
    String syslang = Locale.getDefault().getLanguage();
    /**
     * Currency list for the device language when the fragment is built. Its first entry is the
     * default currency, and resetViewsAndData restores it.
     */
    final MojobPublishCurrency[] currencies = MojobPublishCurrency.getCurrencies(syslang);
    MojobPublishCurrency mPublishCurrency = currencies[0];
    private ViewGroup container;
    private View rootView;
    /**
     * The China flag the layout was inflated with; setupView looks up that layout's map.
     */
    private boolean isLayoutForChina;
    /**
     * Target of the camera capture, created in MediaStore before the camera starts so the camera
     * writes to it. loadIntoImageView also overwrites it with whatever URI it loads.
     */
    private Uri mCapturedImageUri;
    /**
     * Id of the view that the next photo result belongs to. It is set before each photo dialog or
     * picker opens, and every photo handler reads it, so only one slot can be filled at a time.
     */
    private int mPhotoIdInEditing;
    /**
     * Views that get the shared click listener in setupView. Ids that are missing from the current
     * layout or viewlet are skipped there.
     */
    private int[] viewIdsForListeners =
            {R.id.post_action_photo1, R.id.post_action_photo2, R.id.post_action_photo3, R.id.post_action_photo4,
                    R.id.post_action_publish, R.id.post_time_duration, R.id.post_action_reset_price,
                    R.id.post_category, R.id.post_action_change_currency, R.id.post_company_logo,
                    R.id.post_required_skills};
    private GoogleMap mGoogleMap;
    private AMap mAmap;
    /**
     * Position saved as the job's "geo" point. Both animateToLocation overloads and the AMap
     * addMarker overwrite it, so the last map movement decides the saved position.
     */
    private LatLng mJobLatLng;
    /**
     * Maps each localized duration label to seconds. showDurationOptions looks values up by the
     * same label strings, so every label must be distinct and present here.
     */
    private Map<String, Long> mDurationMappings = new HashMap<String, Long>();
    private boolean isEditingjob;
    private MojobData jobInEditing;
    /**
     * Chooses between company and individual posting. It decides which company fields are saved,
     * how the cover photo is chosen and which analytics event is sent.
     */
    private Action mPostAction = Action.PostAsCompany;
    /**
     * Lower-cased keywords from the Parse config, added on each publish attempt and matched by
     * containedBannedWord and containedFlaggedWord.
     */
    private Set<String> mBannedKeyWords = new HashSet<String>();
    private Set<String> mFlaggedKeyWords = new HashSet<String>();
    /**
     * The job waiting to be shared to Weibo and its cover bytes. They are kept so the share can
     * resume after Weibo login returns a token. An empty array means there is no cover, and
     * shareToWeiBo then sends the app icon.
     */
    private ParseObject mPendingShareJob;
    private byte[] mPendingShareCoverPhotoData = new byte[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the label-to-seconds map before any duration dialog can open.
        initDurationMappings();
        // The default job position is the app's last known location, until a map animation or a
        // location event replaces it.
        Location myLoc = getBaseActivity().getMojobApplication().getMyLocation();
        mJobLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.post_job);
        // The inflated view is kept across view recreation. A reused view is detached from its old
        // parent first, since a view can have only one parent.
        if (rootView == null) {
            boolean isUserInChina = getBaseActivity().getMojobApplication().isUserInChina();
            // Records which layout was inflated, so setupView looks for the map fragment that this
            // layout holds: AMap for users in China, Google Maps otherwise.
            isLayoutForChina = isUserInChina;
            if (isUserInChina) {
                rootView = inflater.inflate(R.layout.fragment_post_zh, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_post, container, false);
            }
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        ((ViewGroup) rootView).requestTransparentRegion(rootView);
        // A non-null container tells the post-as handlers that a view exists to swap viewlets
        // into.
        this.container = container;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners and maps are wired first. Then the post-as picker covers the form until the
        // user chooses a mode.
        setupView(view);
        showPostAs(true);
    }

    private void shootPhoto() {
        String fileName = SettingsActivity.captureImageFileName();
        // Inserting an empty MediaStore entry first gives the camera a URI to write the full image
        // to. The same URI is read back when REQUEST_TAKE_PHOTO returns.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        mCapturedImageUri = getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageUri);
        // Started on the activity, so the result arrives at the activity and comes back here as a
        // PhotoIntentData event.
        getActivity().startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }

    void goTomojobGallery() {
        // The image picked in the app gallery comes back as GalleryData events, which onEventAsync
        // and onEventMainThread handle.
        Intent tomojobGallery = new Intent(getActivity(), MojobGalleryListActivity.class);
        startActivity(tomojobGallery);
    }

    private void pickPhoto() {
        Intent toGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The pick intent is turned into GET_CONTENT with an image type, so any provider of images
        // can answer it.
        toGallery.setAction(Intent.ACTION_GET_CONTENT);
        toGallery.setType("image/*");
        getActivity().startActivityForResult(toGallery, REQUEST_CHOOSE_FROM_GALLERY);
    }

    void showPhotoOptionsDialog() {
        String[] options = new String[]{getString(R.string.settings_take_photo),
                getString(R.string.settings_choose_library),
                getString(R.string.settings_choose_mojob_library)};
        // Delete is offered as a fourth option only when the slot already holds bytes. Dialog
        // indexes map as 0 camera, 1 device library, 2 app gallery and 3 delete; any other index
        // falls through to the camera.
        if (mPhotoData.containsKey(mPhotoIdInEditing)) {
            options = new String[]{getString(R.string.settings_take_photo),
                    getString(R.string.settings_choose_library),
                    getString(R.string.settings_choose_mojob_library), getString(R.string.delete)};
        }
        getBaseActivity().showOptionsDialog(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        pickPhoto();
                        break;
                    case 2:
                        goTomojobGallery();
                        break;
                    case 3:
                        // Delete clears both the shown image and the stored bytes, so the slot is
                        // no longer uploaded and no longer offers delete.
                        ImageView imageView = ((ImageView) (getView() == null
                                ? rootView
                                : getView()).findViewById(mPhotoIdInEditing));
                        imageView.setImageBitmap(null);
                        mPhotoData.remove(mPhotoIdInEditing);
                        break;
                    case 0:
                    default:
                        shootPhoto();
                        break;
                }
            }
        });
    }

    void loadIntoImageView(Uri uri) {
        mCapturedImageUri = uri;
        ImageView imageView = ((ImageView) (getView() == null ? rootView : getView()).findViewById(mPhotoIdInEditing));
        // Before KitKat the URI is resolved to a file path, so the thumbnail can be rotated
        // according to that file. From KitKat on, the content stream is decoded directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String filePath = GalleryUtils.getFilePath(getActivity(), uri);
            Bitmap bitmap = GalleryUtils.rotateBitmap(filePath,
                    GalleryUtils.getImageThumbnail(getActivity().getApplicationContext(), uri));
            imageView.setImageBitmap(bitmap);
            mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
        } else {
            try {
                InputStream input = getActivity().getContentResolver().openInputStream(uri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 1280 by 720 photo decodes as 640 by 360, a
                // quarter of the pixels and memory.
                opts.inSampleSize = 2;
                opts.outHeight = 358;
                opts.outWidth = 640;
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
                input.close();
                // A null decode, such as for a stream that is not an image, leaves the slot and
                // its stored bytes as they were.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventAsync(GalleryData data) {
        // Decodes the chosen gallery drawable and stores it as a JPEG at quality 70 for the slot
        // in mPhotoIdInEditing. The visible image is set separately, from the same resource id, by
        // the GalleryData main-thread handler.
        Bitmap bitmap = BitmapFactory.decodeResource(rootView.getResources(), data.getGallaryPhotoResId());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        mPhotoData.put(mPhotoIdInEditing, stream.toByteArray());
        log("onEventAsync decode done");
    }

    public void onEventMainThread(GalleryData data) {
        ImageView imageView = ((ImageView) (getView() == null ? rootView : getView()).findViewById(mPhotoIdInEditing));
        if (data != null) {
            imageView.setImageResource(data.getGallaryPhotoResId());
        }
    }

    public void onEventMainThread(LatLng latLng) {
        // Clearing removes the old marker. animateToLocation then moves the camera, adds a new
        // marker and records the point as mJobLatLng. Either map may be null, depending on the
        // layout and on whether Google Maps has called onMapReady yet.
        if (mGoogleMap != null) {
            mGoogleMap.clear();
            animateToLocation(mGoogleMap, latLng);
        }
        if (mAmap != null) {
            mAmap.clear();
            animateToLocation(mAmap, new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude));
        }
    }

    public void onEventMainThread(PhotoIntentData photoIntentData) {
        // Only successful results are handled; cancelled or failed ones are ignored.
        if (photoIntentData.getResultCode() == Activity.RESULT_OK) {
            if (REQUEST_TAKE_PHOTO == photoIntentData.getRequestCode()) {
                loadIntoImageView(mCapturedImageUri);
            } else {
                if (REQUEST_CHOOSE_FROM_GALLERY == photoIntentData.getRequestCode()) {
                    Uri imgUri = photoIntentData.getIntent().getData();
                    // The company logo is loaded here instead of in loadIntoImageView, so its view
                    // can be set to FIT_XY first. The decoding steps otherwise match
                    // loadIntoImageView.
                    if (mPhotoIdInEditing == R.id.post_company_logo) {
                        ImageView companyLogoView = ((ImageView) (getView() == null
                                ? rootView
                                : getView()).findViewById(R.id.post_company_logo));
                        companyLogoView.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            String filePath = GalleryUtils.getFilePath(getActivity(), imgUri);
                            Bitmap bitmap = GalleryUtils.rotateBitmap(filePath,
                                    GalleryUtils.getImageThumbnail(getActivity().getApplicationContext(), imgUri));
                            companyLogoView.setImageBitmap(bitmap);
                            mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                        } else {
                            Uri selectedImageURI = photoIntentData.getIntent().getData();
                            try {
                                InputStream input = getActivity().getContentResolver().openInputStream(selectedImageURI);
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 2;
                                opts.outHeight = 358;
                                opts.outWidth = 640;
                                Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
                                input.close();
                                if (bitmap != null) {
                                    companyLogoView.setImageBitmap(bitmap);
                                    mPhotoData.put(mPhotoIdInEditing, ImageUtils.convertBitmapToByeteArray(bitmap));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A gallery result without a data URI is skipped.
                        if (imgUri != null) {
                            loadIntoImageView(imgUri);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onEventMainThread(Action action) {
        // Switching the post-as mode replaces the info-fields viewlet, then reruns setupView so
        // the new company or individual views get click listeners. container stays null until
        // onCreateView has run, and in that case nothing is swapped.
        switch (action) {
            case PostAsCompany:
                mPostAction = action;
                if (container != null) {
                    FrameLayout infoFields = (FrameLayout) (getView() == null
                            ? rootView
                            : getView()).findViewById(R.id.post_info_fields);
                    infoFields.removeAllViewsInLayout();
                    getActivity().getLayoutInflater().inflate(R.layout.viewlet_post_as_company, infoFields, true);
                    setupView(getView() == null ? rootView : getView());
                }
                break;
            case PostAsPerson:
                mPostAction = action;
                if (container != null) {
                    FrameLayout infoFields = (FrameLayout) (getView() == null
                            ? rootView
                            : getView()).findViewById(R.id.post_info_fields);
                    infoFields.removeAllViewsInLayout();
                    infoFields.invalidate();
                    getActivity().getLayoutInflater().inflate(R.layout.viewlet_post_as_individual, infoFields, true);
                    setupView(getView() == null ? rootView : getView());
                }
                break;
            case ShowPostAs:
                showPostAs(true);
                break;
        }
    }

    public void onEventMainThread(Oauth2AccessToken weiboAccessToken) {
        log("weiboAccessToken received");
        // Acts only when a share is waiting for Weibo login. The token is stored on the user with
        // saveEventually and the share is retried, and the retry now finds the token on the
        // current user.
        if (mPendingShareJob != null && !TextUtils.isEmpty(weiboAccessToken.getToken())) {
            ParseUser me = ParseUser.getCurrentUser();
            me.put("weiboToken", weiboAccessToken.getToken());
            me.saveEventually();
            asyncShareToWeiBo(mPendingShareJob);
        }
    }

    @Override
    public void onUserInteraction(final View view) {
        switch (view.getId()) {
            // Choosing a mode posts the Action, which onEventMainThread handles by swapping
            // viewlets. It also hides the picker, which re-enables publish.
            case R.id.post_as_person:
                Notify.Action.post(Action.PostAsPerson);
                showPostAs(false);
                break;
            case R.id.post_as_company:
                Notify.Action.post(Action.PostAsCompany);
                showPostAs(false);
                break;
            // Each photo slot records its own id before the dialog opens, so the later result
            // lands in that slot.
            case R.id.post_action_photo1:
                mPhotoIdInEditing = view.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo2:
                mPhotoIdInEditing = view.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo3:
                mPhotoIdInEditing = view.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_action_photo4:
                mPhotoIdInEditing = view.getId();
                showPhotoOptionsDialog();
                break;
            case R.id.post_time_duration:
                showTimeOptions();
                break;
            case R.id.post_category:
                showCategoryOptions();
                break;
            case R.id.post_action_reset_price:
                ((TextView) (getView() == null
                        ? rootView
                        : getView()).findViewById(R.id.post_action_amount)).setText(null);
                break;
            case R.id.post_action_change_currency:
                showCurrencyOptions();
                break;
            case R.id.post_required_skills:
                showRequiredSkillsOptions();
                break;
            case R.id.post_action_publish:
                // Publishing needs an authenticated user. Without one, a dialog offers to open the
                // login screen.
                ParseUser user = ParseUser.getCurrentUser();
                if (user == null || !user.isAuthenticated()) {
                    getBaseActivity().showAlertInformDialog(getString(R.string.alert_requires_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        PostFragment.this.openLoginViewIfNotRegistered();
                                    }
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // Disabling the button blocks a second tap while the save runs. It is enabled
                    // again on a validation or banned-word stop, a failed upload or save, and by
                    // resetViewsAndData.
                    enablePublish(false);
                    asyncSaveJob();
                }
                break;
            // The logo skips the options dialog and goes straight to the device gallery.
            case R.id.post_company_logo:
                mPhotoIdInEditing = view.getId();
                pickPhoto();
                break;
        }
    }

    void enablePublish(boolean enable) {
        // The button may be missing from the current view, in which case the call does nothing.
        View publishButton = (getView() == null ? rootView : getView()).findViewById(R.id.post_action_publish);
        if (publishButton != null) {
            publishButton.setEnabled(enable);
        }
    }

    void asyncSaveJob() {
        // Loading is shown before validation, so every early stop below must both dismiss it and
        // re-enable publish.
        Notify.Action.post(Action.ShowLoading);
        if (!ensureRequiredFields()) {
            Notify.Action.post(Action.DismissLoading);
            enablePublish(true);
        } else {
            // Banned and flagged words are read from the Parse config on every attempt. They are
            // lower-cased so they match the lower-cased content in the two matcher methods. A null
            // config leaves both sets as they were.
            ParseConfig config = getBaseActivity().getMojobApplication().getParseConfig();
            if (config != null) {
                List<String> bannedWords = config.getList("banned_keywords");
                if (bannedWords != null && !bannedWords.isEmpty()) {
                    for (String bannedWord : bannedWords) {
                        mBannedKeyWords.add(bannedWord.toLowerCase());
                    }
                }
                List<String> flaggedWords = config.getList("flagged_keywords");
                if (flaggedWords != null && !flaggedWords.isEmpty()) {
                    for (String flaggedWord : flaggedWords) {
                        mFlaggedKeyWords.add(flaggedWord.toLowerCase());
                    }
                }
            }
            TextView jobTitleView = (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_title);
            String jobTitle = jobTitleView.getText().toString();
            TextView jobDescriptionView =
                    (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_description);
            String jobDescription = jobDescriptionView.getText().toString();
            // The title is checked before the description. The first banned word found stops the
            // save and is named in the alert.
            String bannedWord = containedBannedWord(jobTitle).trim();
            if (!TextUtils.isEmpty(bannedWord)) {
                Notify.Action.post(Action.DismissLoading);
                enablePublish(true);
                getBaseActivity()
                        .showAlertInformDialog(String.format(getString(R.string.job_contains_banned_word), bannedWord));
            } else {
                bannedWord = containedBannedWord(jobDescription).trim();
                if (!TextUtils.isEmpty(bannedWord)) {
                    Notify.Action.post(Action.DismissLoading);
                    enablePublish(true);
                    getBaseActivity()
                            .showAlertInformDialog(
                                    String.format(getString(R.string.job_contains_banned_word), bannedWord));
                } else {
                    // Flagged words do not block the post; they only set isFlagged. The
                    // description is searched only when the title has no flagged word.
                    boolean hasFlaggedWord = false;
                    String flaggedWord = containedFlaggedWord(jobTitle);
                    hasFlaggedWord = !TextUtils.isEmpty(flaggedWord);
                    if (!hasFlaggedWord) {
                        flaggedWord = containedFlaggedWord(jobDescription);
                        hasFlaggedWord = !TextUtils.isEmpty(flaggedWord);
                    }

                    TextView jobPriceView =
                            (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_action_amount);
                    String jobPrice = jobPriceView.getText().toString();
                    // An empty amount becomes 0, so Float.valueOf has a number to parse.
                    if (TextUtils.isEmpty(jobPrice)) {
                        jobPrice = String.valueOf(0);
                    }
                    TextView skillsView =
                            (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_required_skills);
                    String requiredSkills = skillsView.getText().toString();
                    // The chosen category string id is mapped to a key, and the key to the stored
                    // index. The key also picks the default photo further down.
                    String categoryKey = CategoryAdapter.getCategoryKeyByCategoryStringResId(mCategoryResId);
                    int categoryIndex = CategoryAdapter.getCategoryIndexByCategoryKey(categoryKey);
                    final ParseObject newJob = ParseObject.create("Jobs");
                    newJob.put("title", jobTitle);
                    newJob.put("description", jobDescription);
                    newJob.put("price", Float.valueOf(jobPrice));
                    newJob.put("duration", mTimeDuration);
                    newJob.put("category", categoryIndex);
                    newJob.put("hasPush", false);
                    // The position comes from mJobLatLng, which follows the last map movement or
                    // the device location.
                    newJob.put("geo", new ParseGeoPoint(mJobLatLng.latitude, mJobLatLng.longitude));
                    newJob.put("userId", ParseUser.getCurrentUser().getObjectId());
                    newJob.put("currency", mPublishCurrency.getCurrency().toString().toUpperCase());
                    newJob.put("isCompleted", Boolean.FALSE);
                    newJob.put("skills", requiredSkills);
                    newJob.put("isFlagged", hasFlaggedWord);
                    // Company fields are saved only in company mode, where the company viewlet
                    // supplies these views.
                    if (Action.PostAsCompany == mPostAction) {
                        TextView companyNameView =
                                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_name);
                        String companyName = companyNameView.getText().toString();
                        TextView companyPositionView =
                                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_position);
                        String companyPosition = companyPositionView.getText().toString();
                        newJob.put("isCompanyJob", true);
                        newJob.put("companyName", companyName);
                        newJob.put("position", companyPosition);
                    }

                    // With no photos, slot 1 gets the category's default image. The generic job
                    // image is used instead when the category has none (id 0) or decoding throws.
                    // So there is always at least one upload and a cover.
                    if (mPhotoData.isEmpty()) {
                        int defaultPhotoResId = MojobGalleryActivity.GalleryAdapter.getDefaultCategoryPhotoResId(categoryKey);
                        if (defaultPhotoResId == 0) {
                            log("cannot get default user id, fallback to default job image");
                            defaultPhotoResId = R.drawable.ic_job_default_img;
                        }
                        Bitmap bitmap;
                        Context context = getActivity().getApplicationContext();
                        try {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultPhotoResId, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            defaultPhotoResId = R.drawable.ic_job_default_img;
                            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultPhotoResId, null);
                        }
                        mPhotoData.put(R.id.post_action_photo1, ImageUtils.convertBitmapToByeteArray(bitmap));
                    }

                    final List<ParseFile> images = new ArrayList<ParseFile>();
                    // Uploads follow the sorted view ids. The smallest id also supplies the bytes
                    // later shared to Weibo.
                    final List<Integer> sortedPhotoIds = new ArrayList<Integer>(mPhotoData.keySet());
                    Collections.sort(sortedPhotoIds, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer lhs, Integer rhs) {
                            return lhs - rhs;
                        }
                    });
                    // filesMapping lets the company logo be found by its view id after upload.
                    // images grows in the order the uploads complete.
                    final Map<Integer, ParseFile> filesMapping = new HashMap<Integer, ParseFile>();
                    for (final Integer photoId : sortedPhotoIds) {
                        final ParseFile photo = new ParseFile(mPhotoData.get(photoId));
                        photo.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(final ParseException e) {
                                BaseActivity baseActivity;
                                // A failed upload dismisses loading, shows an error and re-enables
                                // publish. The success count can then no longer reach the total,
                                // so this attempt never saves the job.
                                if (e != null) {
                                    Notify.Action.post(Action.DismissLoading);
                                    baseActivity = getBaseActivity();
                                    if (baseActivity != null) {
                                        baseActivity.showAlertInformDialog(baseActivity.getString(R.string.common_error));
                                    }
                                    enablePublish(true);
                                    e.printStackTrace();
                                } else {
                                    images.add(photo);
                                    filesMapping.put(photoId, photo);
                                    // Only the callback that brings the count up to the total
                                    // saves the job, so the save runs once, after every upload has
                                    // succeeded. Example: with three photos, the third successful
                                    // callback, in any order, makes the size 3 and starts the
                                    // save.
                                    if (images.size() == sortedPhotoIds.size()) {
                                        // upload finished, save the object
                                        mPendingShareCoverPhotoData = mPhotoData.get(sortedPhotoIds.get(0));
                                        newJob.put("images", images);
                                        // In company mode with a logo, the logo is both coverPhoto
                                        // and companyLogo. Otherwise coverPhoto is the first
                                        // upload to complete.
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
                                        newJob.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // Loading is dismissed whether the save succeeds or
                                                // fails.
                                                Notify.Action.post(Action.DismissLoading);
                                                if (e == null) {
                                                    try {
                                                        // After a successful save, users in China share to
                                                        // Weibo and everyone else to Facebook; both first
                                                        // check the share checkbox. The form is then reset.
                                                        // An exception in this block is printed, and
                                                        // anything after the throwing call is skipped.
                                                        boolean isUserInChina = getBaseActivity().getMojobApplication().isUserInChina();
                                                        if (isUserInChina) {
                                                            asyncShareToWeiBo(newJob);
                                                        } else {
                                                            shareToFacebook(newJob);
                                                        }
                                                        resetViewsAndData();
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                } else {
                                                    BaseActivity baseActivity = getBaseActivity();
                                                    if (baseActivity != null) {
                                                        baseActivity.showAlertInformDialog(baseActivity.getString(R.string.common_error));
                                                    }
                                                    enablePublish(true);
                                                }

                                                // Analytics events are sent after every save
                                                // attempt, whether it succeeded or not.
                                                if (Action.PostAsCompany == mPostAction) {
                                                    FlurryAgent.logEvent("PostAsCompany");
                                                } else {
                                                    FlurryAgent.logEvent("PostAsIndividual");
                                                }
                                                AppsFlyerLib
                                                        .sendTrackingWithEvent(getActivity().getApplicationContext(),
                                                                "PostJob", "");
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    void asyncShareToWeiBo(final ParseObject jobObject) {
        // When sharing is off, the user is sent to Home and the picker reappears 500 ms later.
        CheckBox canShare = (CheckBox) (getView() == null ? rootView : getView()).findViewById(R.id.public_share_facebook_switch);
        if (!canShare.isChecked()) {
            Notify.Action.post(TabFragment.TabNavigator.Home);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPostAs(true);
                }
            }, 500);
        } else {
            // Kept so a token that arrives later through the Oauth2AccessToken handler can resume
            // the share.
            mPendingShareJob = jobObject;
            final String weiboToken = ParseUser.getCurrentUser().getString("weiboToken");
            // Without a stored token, a confirm dialog opens. On OK the Weibo auth screen starts,
            // and its token arrives later as an event.
            if (TextUtils.isEmpty(weiboToken)) {
                getBaseActivity().showAlertConfirmDialog(getString(R.string.social_login_weibo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    Intent toWBAuth = new Intent(PostFragment.this.getActivity(), WBAuthActivity.class);
                                    PostFragment.this.getActivity().startActivity(toWBAuth);
                                }
                            }
                        }, getString(R.string.ok), getString(R.string.cancel));
            } else {
                // With a token, the HTTP upload runs on a new thread rather than the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareToWeiBo(jobObject, weiboToken);
                    }
                }).start();
            }
        }
    }

    void shareToWeiBo(final ParseObject jobObject, String weiboToken) {
        // Runs on a worker thread. It builds a browser-compatible multipart form with the app
        // source, the token, the status text and a picture.
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            multipartEntity.addPart("source", new StringBody("YOUR_WEIBO_APP_KEY"));
            multipartEntity.addPart("access_token", new StringBody(weiboToken));
            // A null title becomes empty so the substring below has a string to cut.
            String jobTitle = jobObject.getString("title");
            if (jobTitle == null) {
                jobTitle = "";
            }
            // The status holds at most 120 characters of the title, followed by " via " and the
            // site string, sent as UTF-8. A 150-character title keeps its first 120 characters; a
            // 30-character title is kept whole.
            multipartEntity.addPart("status",
                    new StringBody(jobTitle.substring(0, Math.min(jobTitle.length(), 120)) + " via " +
                            getString(R.string.mojob_website), Charset.forName("UTF-8")));
            // The stored cover bytes are sent when present. An empty or null array sends the app
            // icon instead.
            if (mPendingShareCoverPhotoData != null && mPendingShareCoverPhotoData.length != 0) {
                multipartEntity.addPart("pic", new ByteArrayBody(mPendingShareCoverPhotoData, "coverPhoto.png"));
            } else {
                byte[] picData = ImageUtils.convertBitmapToByeteArray(BitmapFactory.decodeResource(
                        rootView.getResources(), R.drawable.ic_icon_96));
                multipartEntity.addPart("pic", new ByteArrayBody(picData, "coverPhoto.png"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpPost httpPost = new HttpPost(getString(R.string.weibo_status_upload_url));
        httpPost.setEntity(multipartEntity);

        try {
            String responseBody =
                    EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity(), "UTF-8");
            log("responseBody : " + responseBody);
            // The response body is parsed as a Weibo error object, and error code 0 is taken as
            // success.
            WBMeAsyncTask.WeiBoError weiBoError = JSONParser.parse(responseBody, WBMeAsyncTask.WeiBoError.class);
            if (weiBoError.isTokenExpired()) {
                // clear the expired token so the user is asked to log in again
                ParseUser me = ParseUser.getCurrentUser();
                me.put("weiboToken", "");
                me.saveEventually();
                // re-try sharing; this runs on a worker thread, so post the retry to the main looper
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        asyncShareToWeiBo(jobObject);
                    }
                }, 500);
            } else if (weiBoError.getError_code() == 0) {
                mPendingShareCoverPhotoData = new byte[0];
                mPendingShareJob = null;
                Notify.Action.post(TabFragment.TabNavigator.Home);
                Notify.Action.post(Action.ShowPostAs);
            }
        } catch (IOException e) {
            // A network failure still returns to Home and shows the picker, but keeps the pending
            // job.
            Notify.Action.post(TabFragment.TabNavigator.Home);
            Notify.Action.post(Action.ShowPostAs);
            e.printStackTrace();
        }
    }

    void shareToFacebook(ParseObject jobObject) {
        // The same checkbox as on the Weibo path decides whether to share.
        CheckBox canShare = (CheckBox) (getView() == null ? rootView : getView()).findViewById(R.id.public_share_facebook_switch);

        if (!canShare.isChecked()) {
            Notify.Action.post(TabFragment.TabNavigator.Home);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPostAs(true);
                }
            }, 500);
        } else {
            // Only users linked to Facebook share; for an unlinked user this method does nothing
            // further.
            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                Bundle parameters = new Bundle();
                parameters.putString("name", jobObject.getString("title"));
                parameters.putString("description", jobObject.getString("description"));
                parameters.putString("link", "http://www.jobboard.example");
                // The picture is the uploaded cover's URL, added only when the file has one.
                ParseFile photo = jobObject.getParseFile("coverPhoto");
                if (photo != null && !TextUtils.isEmpty(photo.getUrl())) {
                    parameters.putString("picture", photo.getUrl());
                }
                Request share = new Request(ParseFacebookUtils.getSession(), "me", parameters, HttpMethod.POST,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                // Whatever the response, loading is dismissed and the user is sent
                                // to Home with the picker shown.
                                Notify.Action.post(Action.DismissLoading);
                                log("share response :" + response.toString());
                                Notify.Action.post(TabFragment.TabNavigator.Home);
                                Notify.Action.post(Action.ShowPostAs);
                            }
                        });
                share.executeAsync();
            }
        }
    }

    void resetViewsAndData() {
        // Photo views are found by walking the keys of mPhotoData, so this loop must run before
        // the map is cleared below.
        for (Integer photoId : mPhotoData.keySet()) {
            ImageView photoView = (ImageView) (getView() == null ? rootView : getView()).findViewById(photoId);
            photoView.setImageBitmap(null);
        }
        // The currency list is rebuilt for the current language, and its first entry is shown and
        // stored again.
        String syslang = Locale.getDefault().getLanguage();
        MojobPublishCurrency[] currencies = MojobPublishCurrency.getCurrencies(syslang);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_title)).setText(null);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_description)).setText(null);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_category)).setText(R.string.post_category);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_time_duration)).setText(R.string.post_time_duration);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_action_amount)).setText(null);
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_action_change_currency)).setText(currencies[0].getCurrencyStringResId());
        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_required_skills)).setText(null);
        TextView companyNameView =
                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_name);
        // Company views exist only in company mode, so each one is null-checked.
        if (companyNameView != null) {
            companyNameView.setText(null);
        }
        TextView companyPositionView =
                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_position);
        if (companyPositionView != null) {
            companyPositionView.setText(null);
        }
        ImageView companyLogoView =
                (ImageView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_logo);
        if (companyLogoView != null) {
            companyLogoView.setImageBitmap(null);
        }
        // The sentinels make ensureRequiredFields ask again for a duration and a category on the
        // next post.
        mPhotoData.clear();
        mTimeDuration = TIME_DURATION_UNSET;
        mCategoryResId = Integer.MIN_VALUE;
        mPublishCurrency = currencies[0];
        isEditingjob = false;
        jobInEditing = null;
        enablePublish(true);
    }

    boolean ensureRequiredFields() {
        // Checks the title, description, duration, category, then company name and position. It
        // stops at the first missing value, and every check shows the same alert string.
        boolean ensured = true;
        TextView jobTitleView = (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_title);
        String jobTitle = jobTitleView.getText().toString();
        if (TextUtils.isEmpty(jobTitle)) {
            getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
            ensured = false;
            log("job title empty");
        } else {
            TextView jobDescriptionView =
                    (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_description);
            String jobDescription = jobDescriptionView.getText().toString();
            if (TextUtils.isEmpty(jobDescription)) {
                getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
                ensured = false;
                log("job description empty");
            } else {
                if (mTimeDuration == TIME_DURATION_UNSET) {
                    getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
                    ensured = false;
                    log("job duration empty");
                } else {
                    if (mCategoryResId == Integer.MIN_VALUE) {
                        getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
                        ensured = false;
                        log("job category empty");
                    } else {
                        TextView companyView =
                                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_name);
                        // Company checks apply only while the company viewlet is shown; otherwise
                        // these views are null and the checks pass.
                        if (companyView != null && TextUtils.isEmpty(companyView.getText())) {
                            getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
                            ensured = false;
                            log("job company name empty");
                        } else {
                            TextView companyPositionView =
                                    (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_company_position);
                            if (companyPositionView != null && TextUtils.isEmpty(companyPositionView.getText())) {
                                getBaseActivity().showAlertInformDialog(getString(R.string.mail_empty));
                                ensured = false;
                                log("Company position empty");
                            }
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
        // Labels come from the same array the listener indexes, so option i selects currencies[i].
        for (int i = 0; i < options.length; i++) {
            options[i] = getString(currencies[i].getCurrencyStringResId());
        }
        getBaseActivity().showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPublishCurrency = currencies[which];
                ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_action_change_currency))
                        .setText(mPublishCurrency.getCurrencyStringResId());
            }
        });
    }

    void showDurationOptions() {
        // These labels must equal the keys in mDurationMappings. A label missing from the map
        // would yield null, which cannot unbox into the long field.
        final String[] options = new String[]{getString(R.string.duration_tbd),
                getString(R.string.duration_1_day), getString(R.string.duration_2_day),
                getString(R.string.duration_3_day), getString(R.string.duration_4_day),
                getString(R.string.duration_5_day), getString(R.string.duration_6_day),
                getString(R.string.duration_1_week), getString(R.string.duration_2_week),
                getString(R.string.duration_1_month), getString(R.string.duration_3_month),
                getString(R.string.duration_6_month), getString(R.string.duration_1_year)};
        getBaseActivity().showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: choosing the 1-week label stores 604800 seconds and shows that label.
                mTimeDuration = mDurationMappings.get(options[which]);
                ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_time_duration))
                        .setText(options[which]);
            }
        });
    }

    void showRequiredSkillsOptions() {
        final int[] optionResIds = new int[]{R.string.category_20_campus_tasks,
                R.string.category_20_internship, R.string.category_20_tutoring,
                R.string.category_20_fix_it, R.string.category_20_hotel,
                R.string.category_20_restaurant, R.string.category_20_event,
                R.string.category_20_writing, R.string.category_20_delivery,
                R.string.category_20_home, R.string.category_20_administration,
                R.string.category_20_computer, R.string.category_20_ngo,
                R.string.category_20_finance, R.string.category_20_tax, R.string.category_20_design,
                R.string.category_20_entertainment, R.string.category_20_sports,
                R.string.category_20_beauty, R.string.category_20_child,
                R.string.category_20_animal, R.string.category_20_other};

        // The options are the same category labels. Each choice is appended to the skills text
        // rather than replacing it.
        final String[] options = new String[]{getString(R.string.category_20_campus_tasks),
                getString(R.string.category_20_internship), getString(R.string.category_20_tutoring),
                getString(R.string.category_20_fix_it), getString(R.string.category_20_hotel),
                getString(R.string.category_20_restaurant), getString(R.string.category_20_event),
                getString(R.string.category_20_writing), getString(R.string.category_20_delivery),
                getString(R.string.category_20_home), getString(R.string.category_20_administration),
                getString(R.string.category_20_computer), getString(R.string.category_20_ngo),
                getString(R.string.category_20_finance), getString(R.string.category_20_tax),
                getString(R.string.category_20_design), getString(R.string.category_20_entertainment),
                getString(R.string.category_20_sports), getString(R.string.category_20_beauty),
                getString(R.string.category_20_child), getString(R.string.category_20_animal),
                getString(R.string.category_20_other)};

        getBaseActivity().showOptionsDialog(getString(R.string.post_required_skills), options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView requiredSkills =
                                (TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_required_skills);
                        // The first skill is appended alone and later ones after a comma, giving
                        // text such as "A, B". Picking the same skill twice appends it twice.
                        if (TextUtils.isEmpty(requiredSkills.getText())) {
                            requiredSkills.append(options[which]);
                        } else {
                            requiredSkills.append(", " + options[which]);
                        }
                    }
                });
    }

    void showCategoryOptions() {
        // Norwegian users see delivery, tutoring and home first; other languages use the default
        // order below.
        int[] optionIds_nb = new int[]{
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

        // The ids and labels must stay aligned index by index, since a click stores
        // optionIds[which] and shows options[which].
        final int[] optionIds;

        String sysLang = Locale.getDefault().getLanguage();
        boolean isNorwegian = "nb".equalsIgnoreCase(sysLang);
        if (isNorwegian) {
            optionIds = optionIds_nb;
        } else {
            optionIds = new int[]{R.string.category_20_campus_tasks,
                    R.string.category_20_internship, R.string.category_20_tutoring,
                    R.string.category_20_fix_it, R.string.category_20_hotel,
                    R.string.category_20_restaurant, R.string.category_20_event,
                    R.string.category_20_writing, R.string.category_20_delivery,
                    R.string.category_20_home, R.string.category_20_administration,
                    R.string.category_20_computer, R.string.category_20_ngo,
                    R.string.category_20_finance, R.string.category_20_tax,
                    R.string.category_20_design, R.string.category_20_entertainment,
                    R.string.category_20_sports, R.string.category_20_beauty,
                    R.string.category_20_child, R.string.category_20_animal, R.string.category_20_other};
        }
        final String[] options;
        if (isNorwegian) {
            options = options_nb;
        } else {
            options = new String[]{getString(R.string.category_20_campus_tasks),
                    getString(R.string.category_20_internship), getString(R.string.category_20_tutoring),
                    getString(R.string.category_20_fix_it), getString(R.string.category_20_hotel),
                    getString(R.string.category_20_restaurant), getString(R.string.category_20_event),
                    getString(R.string.category_20_writing), getString(R.string.category_20_delivery),
                    getString(R.string.category_20_home), getString(R.string.category_20_administration),
                    getString(R.string.category_20_computer), getString(R.string.category_20_ngo),
                    getString(R.string.category_20_finance), getString(R.string.category_20_tax),
                    getString(R.string.category_20_design), getString(R.string.category_20_entertainment),
                    getString(R.string.category_20_sports), getString(R.string.category_20_beauty),
                    getString(R.string.category_20_child), getString(R.string.category_20_animal),
                    getString(R.string.category_20_other)};
        }
        getBaseActivity().showOptionsDialog(getString(R.string.post_category), options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCategoryResId = optionIds[which];
                        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_category))
                                .setText(options[which]);
                    }
                });
    }

    void showDatePicker() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen date keeps the time of day from when the dialog opened.
                        // mTimeDuration becomes epoch seconds, which stay distinct from the 0 and
                        // 1 codes.
                        c.set(year, monthOfYear, dayOfMonth);
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_time_duration))
                                .setText(dateFormat.format(c.getTime()));
                        mTimeDuration = c.getTimeInMillis() / 1000;
                    }
                }, year, month, day);
        // The minimum date is ten seconds before now, so today can still be picked while earlier
        // days cannot.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 10000);
        datePickerDialog.show();
    }

    void showTimeOptions() {
        final String[] options = new String[]{getString(R.string.post_time_asap),
                getString(R.string.post_time_duration), getString(R.string.post_time_date)};
        getBaseActivity().showOptionsDialog(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mTimeDuration = TIME_DURATION_ASAP;
                        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_time_duration))
                                .setText(R.string.post_time_asap);
                        break;
                    case 1:
                        // The first dialog is dismissed and the duration list opens 100 ms later,
                        // so the two dialogs do not overlap.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean isCancelEnabled = false;
        // The menu's first item, cancel, is enabled only while the post-as picker is hidden, that
        // is, while a form is being filled in.
        if (getView() != null && rootView != null) {
            View postAsPicker = (getView() == null ? rootView : getView()).findViewById(R.id.post_job_as);
            if (postAsPicker.getVisibility() != View.VISIBLE) {
                isCancelEnabled = true;
            }
        }
        menu.clear();
        inflater.inflate(R.menu.post_job, menu);
        menu.getItem(0).setEnabled(isCancelEnabled);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                BaseActivity baseActivity = getBaseActivity();
                if (baseActivity != null) {
                    baseActivity.showAlertConfirmDialog(baseActivity.getString(R.string.post_cancel_job),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming cancel resets the form, drops any pending share
                                    // and shows the picker again.
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        resetViewsAndData();
                                        mPendingShareCoverPhotoData = new byte[0];
                                        mPendingShareJob = null;
                                        showPostAs(true);
                                    }
                                }
                            }, baseActivity.getString(R.string.ok), baseActivity.getString(R.string.cancel));
                }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void showPostAs(boolean shouldShow) {
        // Runs only once a view exists. The picker's buttons get their listeners on every call,
        // and hiding the picker re-enables publish.
        if ((getView() == null ? rootView : getView()) != null) {
            Notify.Action.post(Action.DismissLoading);
            View postAsPicker = (getView() == null ? rootView : getView()).findViewById(R.id.post_job_as);
            postAsPicker.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            postAsPicker.findViewById(R.id.post_as_person).setOnClickListener(getClickListener());
            postAsPicker.findViewById(R.id.post_as_company).setOnClickListener(getClickListener());
            if (!shouldShow) {
                enablePublish(true);
            }
            // The picker consumes every touch, so the form beneath it cannot be used while it is
            // shown.
            postAsPicker.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            if (getActivity() != null) {
                // rebuild the menu so the cancel item reflects the picker visibility
                getBaseActivity().invalidateOptionsMenu();
            }
        }
    }

    void openMapActivity() {
        Intent toMap = new Intent(getActivity(), LocationPickerActivity.class);
        // The current job position goes to the location picker as JSON.
        toMap.putExtra(LocationPickerActivity.INENT_KEY_LOCATIONPICKER, JSONParser.toJson(mJobLatLng));
        startActivity(toMap);
    }

    void initDurationMappings() {
        // TBD maps to the code 1 rather than to a length of time.
        mDurationMappings.put(getString(R.string.duration_tbd), TIME_DURATION_TBD);
        // Values are seconds at 86400 per day, so 2 weeks is 1209600 and a month counts as 30
        // days, 2592000.
        mDurationMappings.put(getString(R.string.duration_1_day), (long) (24 * 60 * 60 * 1));
        mDurationMappings.put(getString(R.string.duration_2_day), (long) (24 * 60 * 60 * 2));
        mDurationMappings.put(getString(R.string.duration_3_day), (long) (24 * 60 * 60 * 3));
        mDurationMappings.put(getString(R.string.duration_4_day), (long) (24 * 60 * 60 * 4));
        mDurationMappings.put(getString(R.string.duration_5_day), (long) (24 * 60 * 60 * 5));
        mDurationMappings.put(getString(R.string.duration_6_day), (long) (24 * 60 * 60 * 6));
        mDurationMappings.put(getString(R.string.duration_1_week), (long) (24 * 60 * 60 * 7));
        mDurationMappings.put(getString(R.string.duration_2_week), (long) (24 * 60 * 60 * 14));
        mDurationMappings.put(getString(R.string.duration_1_month), (long) (24 * 60 * 60 * 30));
        mDurationMappings.put(getString(R.string.duration_3_month), (long) (24 * 60 * 60 * 30 * 3));
        mDurationMappings.put(getString(R.string.duration_6_month), (long) (24 * 60 * 60 * 30 * 6));
        mDurationMappings.put(getString(R.string.duration_1_year), 31535900L);
    }

    void setupView(View view) {
        // The listener is set only on views that are present in the current layout and viewlet.
        for (int viewId : viewIdsForListeners) {
            View aView = view.findViewById(viewId);
            if (aView != null) {
                aView.setOnClickListener(getClickListener());
            }
        }

        ((TextView) (getView() == null ? rootView : getView()).findViewById(R.id.post_action_change_currency))
                .setText(mPublishCurrency.getCurrencyStringResId());

        // setup map view
        // Users in China get the AMap fragment, whose map is fetched directly. Everyone else gets
        // Google Maps, which arrives through onMapReady.
        if (isLayoutForChina) {
            // A missing map fragment shows an alert and returns early, which also skips the title
            // focus at the end.
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.post_action_geo_individual_amap);
            if (mapFragment == null) {
                getBaseActivity().showAlertInformDialog("cannot load the map component");
                return;
            }
            // The AMap map is fetched at once. A null map leaves mAmap unset, so location events
            // skip it.
            final AMap amap = mapFragment.getMap();
            if (amap != null) {
                mAmap = amap;
                amap.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
                        openMapActivity();
                    }
                });
                // Tapping the map opens the location picker. The map is first centered on the last
                // known location, if there is one.
                Location myLocation = getBaseActivity().getMojobApplication().getMyLocation();
                if (myLocation != null) {
                    animateToLocation(amap,
                            new com.amap.api.maps2d.model.LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                }
            }
        } else {
            NiceSupportMapFragment mapFragment =
                    (NiceSupportMapFragment) getFragmentManager().findFragmentById(R.id.post_action_geo_individual);
            if (mapFragment == null) {
                getBaseActivity().showAlertInformDialog("cannot load the map component");
                return;
            }
            // getMapAsync delivers the map later, so mGoogleMap stays null, and location events
            // skip it, until onMapReady runs.
            mapFragment.setPreventParentScrolling(false);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            openMapActivity();
                        }
                    });
                    Location myLocation = getBaseActivity().getMojobApplication().getMyLocation();
                    if (myLocation != null) {
                        animateToLocation(googleMap,
                                new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    }
                }
            });
        }

        (getView() == null ? rootView : getView()).findViewById(R.id.post_title).requestFocus();
    }

    void addMarker(GoogleMap googleMap, LatLng latLng) {
        googleMap.addMarker(
                new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32)));
    }

    void animateToLocation(final GoogleMap googleMap, final LatLng latLng) {
        // The job position is recorded before the animation. It therefore holds even if the
        // animation is cancelled, in which case no zoom or marker is added.
        mJobLatLng = new LatLng(latLng.latitude, latLng.longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
        googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // After centering, the camera zooms to level 12 and the marker is dropped.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));
                addMarker(googleMap, latLng);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    void addMarker(AMap amap, com.amap.api.maps2d.model.LatLng latLng) {
        // Adding an AMap marker also records its point as the job position.
        mJobLatLng = new LatLng(latLng.latitude, latLng.longitude);
        amap.addMarker(new com.amap.api.maps2d.model.MarkerOptions().position(latLng).icon(
                com.amap.api.maps2d.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32)));
    }

    void animateToLocation(final AMap amap, final com.amap.api.maps2d.model.LatLng latLng) {
        // Same steps as the Google version. The zoom and marker are wrapped so that an exception
        // from the map is only printed.
        mJobLatLng = new LatLng(latLng.latitude, latLng.longitude);
        com.amap.api.maps2d.CameraUpdate cameraUpdate =
                com.amap.api.maps2d.CameraUpdateFactory.newLatLng(new com.amap.api.maps2d.model.LatLng(latLng.latitude,
                        latLng.longitude));
        amap.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                com.amap.api.maps2d.model.LatLng markerLatLng =
                        new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude);
                try {
                    amap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory.zoomTo(12));
                    addMarker(amap, markerLatLng);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    String containedBannedWord(String content) {
        // Returns the first matching keyword, or an empty string when there are no keywords, no
        // content or no match. Set order is unspecified, so with several matches any one of them
        // may be returned.
        if (mBannedKeyWords.isEmpty()) {
            return "";
        }
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        // Text containing Chinese characters is lower-cased, stripped of spaces and matched by
        // substring.
        if (ParseUtils.containsChineseCharacter(content)) {
            content = content.toLowerCase().replace(" ", "");
            for (String bannedKeyword : mBannedKeyWords) {
                if (content.indexOf(bannedKeyword) >= 0) {
                    return bannedKeyword;
                }
            }
        } else {
            // Other text is padded with spaces and matched as whole space-separated words. Banned
            // "cash" matches "Quick Cash job" through " quick cash job ", but not "cashier", nor
            // "cash," with a comma after it.
            content = " " + content.toLowerCase() + " ";
            for (String bannedKeyword : mBannedKeyWords) {
                if (content.indexOf(" " + bannedKeyword + " ") >= 0) {
                    return bannedKeyword;
                }
            }
        }
        return "";
    }

    String containedFlaggedWord(String content) {
        // Same matching rules as containedBannedWord, applied to the flagged set; the result only
        // sets isFlagged on the job.
        if (mFlaggedKeyWords.isEmpty()) {
            return "";
        }
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        if (ParseUtils.containsChineseCharacter(content)) {
            content = content.toLowerCase().replace(" ", "");
            for (String flaggedKeyword : mFlaggedKeyWords) {
                if (content.indexOf(flaggedKeyword) >= 0) {
                    return flaggedKeyword;
                }
            }
        } else {
            content = " " + content.toLowerCase() + " ";
            for (String flaggedKeyword : mFlaggedKeyWords) {
                if (content.indexOf(" " + flaggedKeyword + " ") >= 0) {
                    return flaggedKeyword;
                }
            }
        }
        return "";
    }

    void openLoginViewIfNotRegistered() {
        ParseUser user = ParseUser.getCurrentUser();
        // Opens login only if the user is still not authenticated when the dialog is confirmed.
        if (user == null || !user.isAuthenticated()) {
            Intent toLoginOrSignup = new Intent(getActivity(), LoginRegisterActivity.class);
            getActivity().startActivity(toLoginOrSignup);
        }
    }
}
