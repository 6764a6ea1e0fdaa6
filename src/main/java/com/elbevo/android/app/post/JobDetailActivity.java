/*
 * Shows one job's details and handles what the viewer can do with it: open the profile, photos,
 * map, chat, edit, mark done, delete, report and share. The job travels as MojobData JSON in the
 * INENT_KEY_JOB_DETAIL_DATA intent extra. When only a job id is given, asyncLoadJobById fetches
 * the Parse "Jobs" row, writes its JSON into that same extra and then runs setupViews. Every click
 * handler re-parses that extra, so it must be set before any action. The application's region flag
 * picks the layout, the map SDK (AMap or Google Maps) and which service each of the three share
 * buttons targets. jobCoverPhotoData holds the cover or default image bytes and is reused for
 * share thumbnails and attachments.
 */
package com.elbevo.android.app.post;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.MarkerOptions;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.elbevo.android.MojobPushBroadcastReceiver;
import com.elbevo.android.R;
import com.elbevo.android.app.TabFragment;
import com.elbevo.android.app.chat.ChatIntentData;
import com.elbevo.android.app.chat.MessagingActivity;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.home.RateUserActivity;
import com.elbevo.android.app.profile.InviteFriendsZhActivity;
import com.elbevo.android.app.profile.OthersProfileActivity;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.custom.RoundedTransformationBuilder;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.FileUtils;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobDetailActivity extends BaseActivity {
	/**
	 * Extra holding the job as MojobData JSON. asyncLoadJobById also writes it, and setupViews and
	 * every action handler read it back from the activity's own intent.
	 */
	public static final String INENT_KEY_JOB_DETAIL_DATA = "JobDetail.Intent";
	/**
	 * Extra holding only a Parse object id. When it is non-empty, onCreate fetches the job first
	 * and the views are filled only after that fetch succeeds.
	 */
	public static final String INENT_KEY_JOB_ID = INENT_KEY_JOB_DETAIL_DATA + ".JOB_ID";
	/**
	 * File name inside the external cache dir. The image loader callback and shareToApp both write
	 * cover bytes here, so all shares reuse this one file.
	 */
	static final String converPhotoName = "JobDetailActivity.png";
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	
	/**
	 * Package names addressed by share button position: index 0 is used for Facebook fallbacks, 1
	 * for Twitter and 3 for WhatsApp.
	 */
	static String[] appPackages = {
			"com.facebook.katana",
			"com.twitter.android",
			"",
			"com.whatsapp"
	};
	/**
	 * Facebook lifecycle helper. The lifecycle methods below forward to it so a pending share
	 * dialog can report to the callback given in onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;	
	/**
	 * Job position in Google's LatLng type, read by openMapActivity. It is set only after a map is
	 * obtained: in the AMap branch when getMap returns a map, and in the Google branch inside
	 * onMapReady.
	 */
	private LatLng jobLatLng;
	/**
	 * setupViews attaches the base activity's click listener to each id, and onUserInteraction has
	 * a case for every one. Each id must therefore exist in whichever layout onCreate chose.
	 */
	int[] viewIdsForListener = { R.id.job_detail_photos, 
			R.id.job_detail_action_chat, R.id.job_detail_action_report,

			R.id.job_edit, R.id.job_mark_done,
			R.id.job_detail_action_delete, R.id.job_detail_action_facebook,

			R.id.job_detail_action_twitter, 
			R.id.job_detail_action_whatsapp, R.id.job_detail_profile_photo,
			R.id.job_detail_name, R.id.job_detail_position
			};

	/**
	 * Starts as an empty array, so the length checks in shareToWeChat and the save in shareToApp
	 * treat the job as having no cover until an image has been loaded or decoded.
	 */
	byte[] jobCoverPhotoData = new byte[0];
	/**
	 * Read once when the activity is constructed. setupViews and gotoChat use this instance, while
	 * the profile branch of onUserInteraction reads the current user again.
	 */
	ParseUser me = ParseUser.getCurrentUser();
	/**
	 * Weibo share results are delivered here and ignored.
	 */
	IWeiboHandler.Response WBResponse = new IWeiboHandler.Response() {
		@Override
		public void onResponse(BaseResponse baseResp) {
		}
	};

	/**
	 * Created in onCreate inside a try; it stays null if the SDK throws.
	 */
	IWeiboShareAPI mWeiboShareAPI;
	/**
	 * Created in onCreate inside a try; it stays null if creation throws, and onActivityResult
	 * checks for that.
	 */
	Tencent mTencent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The same region flag is checked again in setupViews and onUserInteraction, so layout,
		// map and share targets always agree.
		boolean isUserInChina = getMojobApplication().isUserInChina();
		super.onCreate(savedInstanceState);
		if(isUserInChina)
			super.setContentView(R.layout.activity_job_detail_zh);
		else
			super.setContentView(R.layout.activity_job_detail);
		this.setTitle(R.string.job_details);
		super.setupActionBar();
		// With a job id, setupViews is deferred until the server fetch completes. Without one, the
		// views are filled straight from the JSON extra.
		String jobId = getIntent().getStringExtra(INENT_KEY_JOB_ID);
		if (!TextUtils.isEmpty(jobId)) {
			asyncLoadJobById(jobId);
		} else {
			setupViews();			
		}
		// Created with a null session callback; only share dialog results are tracked through it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		try {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	    try {
	    	mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_APP_KEY);			
		} catch (Exception e) {
			e.printStackTrace();
		}	    
	    // Only a restored activity passes its launching intent to the Weibo SDK, so a share
	    // response that arrived with a recreation still reaches WBResponse.
	    if (savedInstanceState != null) {
	    	mWeiboShareAPI.handleWeiboResponse(this.getIntent(), WBResponse);
	    }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// One analytics event per created activity, logged after creation completes.
		FlurryAgent.logEvent("OpenJob");
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the already running activity are handed to the Weibo SDK so it can
        // report to WBResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, WBResponse);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go first to the Facebook helper with logging callbacks, then to the QQ SDK if it
		// was created, then to the base class.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				log("facebook share error:" + error.toString());
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				log("facebook share success:");
			}
		});
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The helper is kept in step with the activity lifecycle here and in the overrides below.
		uiHelper.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	
	/**
	 * Listeners are always attached, but views are filled only when the JSON extra is non-empty;
	 * otherwise the layout's static content stays. It runs either directly from onCreate or, after
	 * a server fetch, from the Handler posted in asyncLoadJobById.
	 */
	void setupViews() {
		for (int viewId : viewIdsForListener) {
			findViewById(viewId).setOnClickListener(getClickListener());
		}
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		if (!TextUtils.isEmpty(dataJson)) {
			// Declared final because the map and owner query callbacks capture it.
			final MojobData data = JSONParser.parse(dataJson, MojobData.class);
			((TextView) findViewById(R.id.job_detail_title)).setText(data.getTitle());		
			((TextView) findViewById(R.id.job_detail_price)).setText(data.getPrice());
			// The company group is shown only for company jobs and hidden otherwise, so reused
			// layouts never keep stale company text.
			if (data.isCompanyJob()) {
				((TextView) findViewById(R.id.job_detail_company_name)).setText(data.getCompanyName());
				((TextView) findViewById(R.id.job_detail_position)).setText(data.getCompanyPosition());
				findViewById(R.id.job_detail_company_info_group).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.job_detail_company_info_group).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.job_detail_description)).setText(data.getDescription());
			// One bold span marks the label prefix in each of the time, category and skills lines.
			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
			
			String timeLabelText = getString(R.string.job_detail_time) + ": ";
			// The label and value share one TextView. If the time string reads "Time", the label
			// is "Time: " (six characters), so characters 0 to 5 are bold and the duration text
			// follows.
			SpannableStringBuilder spannableContent = new SpannableStringBuilder(timeLabelText + JobDuration.getDisplayDuration(this.getResources(), data.getDuration()));
			spannableContent.setSpan(styleSpan, 0, timeLabelText.length(), 0); // label in bold font
			// The separate label views are hidden because their text is already merged into the
			// value views.
			findViewById(R.id.job_detail_label_time).setVisibility(View.GONE);
			((TextView) findViewById(R.id.job_detail_time)).setText(spannableContent);
			
			String categoryLabelText = getString(R.string.post_category) + ": ";
			findViewById(R.id.job_detail_label_category).setVisibility(View.GONE);
			// The category index maps to a key. The key gives the localized name here and also
			// selects the default cover image further down.
			String categoryKey = CategoryAdapter.getCategoryKeyByCategoryIndex(data.getCategoryIndex());
			String categoryString = CategoryAdapter.getLocalizedStringByCategoryKey(getApplicationContext(), categoryKey);
			spannableContent = new SpannableStringBuilder(categoryLabelText + categoryString);
			spannableContent.setSpan(styleSpan, 0, categoryLabelText.length(), 0); // label in bold font
			((TextView) findViewById(R.id.job_detail_category)).setText(spannableContent);
			
			// Without skills, both the label and the value view are hidden; otherwise the label is
			// merged in bold like the others.
			if (TextUtils.isEmpty(data.getRequiredSkills())) {
				findViewById(R.id.job_detail_label_skills).setVisibility(View.GONE);
				findViewById(R.id.job_detail_skills).setVisibility(View.GONE);
			} else {
				String requiredSkillsLabelText = getString(R.string.post_required_skills) + ": ";
				findViewById(R.id.job_detail_label_skills).setVisibility(View.GONE);
				spannableContent = new SpannableStringBuilder(requiredSkillsLabelText + data.getRequiredSkills());
				spannableContent.setSpan(styleSpan, 0, requiredSkillsLabelText.length(), 0); // label in bold font
				((TextView) findViewById(R.id.job_detail_skills)).setText(spannableContent);
			}
			
			((TextView) findViewById(R.id.job_detail_label_share)).setText(getString(R.string.job_detail_share) + ": ");
			// Each map branch returns early when its fragment is missing, which also skips the
			// cover photo, owner lookup and action button setup below.
			if (getMojobApplication().isUserInChina()) { 
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.job_detail_map_amap);
				if (mapFragment == null) {
					showAlertInformDialog("cannot load the map component");
					return;
				} 
				// When getMap returns null, the map is left unconfigured and jobLatLng stays
				// unset.
				final AMap amap = mapFragment.getMap();
				if (amap != null) {
					// The stored position uses Google's LatLng even in this branch, so it is
					// converted to AMap's own LatLng type for each camera and marker call.
					jobLatLng = new LatLng(data.getGeoPoint().getLatitude(), data.getGeoPoint().getLongitude());
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new com.amap.api.maps2d.model.LatLng(jobLatLng.latitude, jobLatLng.longitude));
					// Pans to the job first, then zooms to level 10 and adds the titled marker
					// when the pan finishes. A cancelled pan adds no marker.
					amap.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
						
						@Override
						public void onFinish() {
							com.amap.api.maps2d.model.LatLng markerLatLng = new com.amap.api.maps2d.model.LatLng(jobLatLng.latitude, jobLatLng.longitude);
							amap.animateCamera(CameraUpdateFactory.zoomTo(10));
							amap.addMarker(new  MarkerOptions().position(markerLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32)).title(data.getTitle()));
						}
						
						@Override
						public void onCancel() {
						}
					});
					// With gestures and controls off, the map acts as a static preview; a tap
					// opens the full map screen.
					amap.getUiSettings().setScaleControlsEnabled(false);
					amap.getUiSettings().setZoomControlsEnabled(false);
					amap.getUiSettings().setScrollGesturesEnabled(false);
					amap.getUiSettings().setMyLocationButtonEnabled(false);
					amap.setOnMapClickListener(new AMap.OnMapClickListener() {						
						@Override
						public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
							openMapActivity();
						}
					});
				}
				
			} else {
				// The Google map is configured asynchronously. The click listener, jobLatLng and
				// the marker are all set only once onMapReady runs.
				com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.job_detail_map);
				if (mapFragment == null) {
					showAlertInformDialog("cannot load the map component");
					return;
				}
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {						
							@Override
							public void onMapClick(LatLng latLng) {
								openMapActivity();
							}
						});
						jobLatLng = new LatLng(data.getGeoPoint().getLatitude(), data.getGeoPoint().getLongitude());
						animateToLocation(googleMap, jobLatLng, data.getTitle());
					}
				});
			}
			if (!TextUtils.isEmpty(data.getCoverPhotoUrl())) {
				// Remote covers are cached in memory and on disk and honour EXIF orientation.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true) 
					.considerExifParams(true)
					.build();  
				ImageLoader.getInstance().displayImage(data.getCoverPhotoUrl(), (ImageView)findViewById(R.id.job_detail_cover_photo), options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The field is replaced only when loading completes. A share started
						// before then still sees the previous bytes, which are empty at first.
						jobCoverPhotoData = ImageUtils.convertBitmapToByeteArray(loadedImage);
						File jobCoverPhoto = new File(getExternalCacheDir(), converPhotoName);
						// Only non-empty data is written; a positive byte count from the save just
						// leads to a log line.
						if (jobCoverPhotoData.length > 0) {
							long size = FileUtils.saveOnDisk(jobCoverPhoto, jobCoverPhotoData);
							if (size > 0) {
								log("job cover photo saved :" + jobCoverPhotoData);
							}
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
				});
			} else {
				// Without a cover URL, the category's default picture is shown, and its bytes are
				// decoded for sharing thumbnails.
				int categoryResId = MojobGalleryActivity.GalleryAdapter.getDefaultCategoryPhotoResId(categoryKey);
				((ImageView)findViewById(R.id.job_detail_cover_photo)).setImageResource(categoryResId);
				BitmapFactory.Options opts = new BitmapFactory.Options ();
				// inSampleSize 2 halves each dimension, so a 200x100 drawable decodes to 100x50, a
				// quarter of the pixels.
				opts.inSampleSize = 2;
				opts.outHeight = 358;
				opts.outWidth = 640;
				jobCoverPhotoData = ImageUtils.convertBitmapToByeteArray(BitmapFactory.decodeResource(getResources(), categoryResId, opts));
			}
			// Fetches the job owner by user id. On failure only the stack trace is printed, so the
			// name and avatar keep their layout defaults.
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.getInBackground(data.getUserId(), new GetCallback<ParseUser>() {
				@Override
				public void done(ParseUser parseUser, ParseException e) {
					if (e != null) {
						e.printStackTrace();
					} else {
						String username = ParseUtils.getDisplayParseName(parseUser.getString("firstname"), parseUser.getString("lastname"));
						((TextView) findViewById(R.id.job_detail_name)).setText(username);
						ParseFile thumbPhoto = parseUser.getParseFile("thumbnailPhoto");
						if (thumbPhoto != null && !TextUtils.isEmpty(thumbPhoto.getUrl())) {
							final ImageView imageView = (ImageView) findViewById(R.id.job_detail_profile_photo);
							// The avatar URL is stored as the view tag, and gotoChat reads it as
							// the owner's avatar. Without a thumbnail the tag stays unset.
							imageView.setTag(thumbPhoto.getUrl());
							// A white border 2 wide; the 37dp corner radius is half the 74dp side,
							// so the corners meet in a round outline.
							final Transformation transformation = new RoundedTransformationBuilder()
						    .borderColor(0xFFFFFFFF)
						    .borderWidth(2)
						    .cornerRadiusDp(37)
						    .oval(false)
						    .build();
							// 74dp converted to pixels for a square resize; on a display with
							// density 2.0 that is 148 px.
							int imageWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, imageView.getResources().getDisplayMetrics()));
							Picasso.with(getApplicationContext()).load(thumbPhoto.getUrl()).placeholder(R.drawable.ic_user_avatar_gray).error(R.drawable.ic_user_avatar_gray).resize(imageWidth, imageWidth).centerCrop().transform(transformation).into(imageView);
						}
					}
				}
			});
			((TextView) findViewById(R.id.job_detail_photos)).setText(data.getPhotoUrls().size() + " " + getString(R.string.job_detail_photos));
			// Signed-in owner with an assignee: chat, report and delete are hidden, and the edit
			// group shows without its edit button. Signed-in owner without an assignee: edit group
			// and delete are shown. Other signed-in users see report and chat. Signed-out users
			// see none of these. Views not named keep their layout visibility.
			if (me != null && me.isAuthenticated()) { // user has signed in
				if (me.getObjectId().equals(data.getUserId())) { // user owns the job
					// Done jobs lose the mark-done button in both owner cases.
					if (data.isCompleted()) {
						findViewById(R.id.job_mark_done).setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(data.getAssignToUserId())) {
						findViewById(R.id.job_detail_action_chat).setVisibility(View.GONE);
						findViewById(R.id.job_detail_action_report).setVisibility(View.GONE);
						findViewById(R.id.job_detail_action_delete).setVisibility(View.GONE);
						findViewById(R.id.job_detail_action_chat).setVisibility(View.GONE);
						findViewById(R.id.job_detail_edit_group).setVisibility(View.VISIBLE);
						findViewById(R.id.job_edit).setVisibility(View.GONE);
					} else {
						findViewById(R.id.job_detail_action_chat).setVisibility(View.GONE);
						findViewById(R.id.job_detail_action_report).setVisibility(View.GONE);
						findViewById(R.id.job_detail_edit_group).setVisibility(View.VISIBLE);
						findViewById(R.id.job_detail_action_delete).setVisibility(View.VISIBLE);
					}
				} else {// user DOES NOT own the job
					findViewById(R.id.job_detail_action_report).setVisibility(View.VISIBLE);
					findViewById(R.id.job_detail_action_chat).setVisibility(View.VISIBLE);
				}
			} else { // user has NOT signed in
				findViewById(R.id.job_detail_action_chat).setVisibility(View.GONE);
				findViewById(R.id.job_detail_action_report).setVisibility(View.GONE);
				findViewById(R.id.job_detail_edit_group).setVisibility(View.GONE);
				findViewById(R.id.job_detail_action_delete).setVisibility(View.GONE);
				findViewById(R.id.job_detail_action_chat).setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * Shows a loader, then maps the Parse row field by field into MojobData. On any fetch error,
	 * an error dialog appears and the views are never filled.
	 */
	void asyncLoadJobById(String jobId) {
		showLoading();
		ParseQuery<ParseObject> jobQuery = ParseQuery.getQuery("Jobs");
		jobQuery.getInBackground(jobId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject job, ParseException e) {
				dismissLoading();
				if(e!= null) {
					dismissLoading();
					showAlertInformDialog(getString(R.string.common_error));
				} else {
					MojobData model = new MojobData();
					model.setJobId(job.getObjectId());
					ParseFile photo = job.getParseFile("coverPhoto");
					// The cover URL is left unset when the job has no coverPhoto file, which later
					// selects the category default image.
					if(photo != null) {
						model.setCoverPhotoUrl(job.getParseFile("coverPhoto").getUrl());
					}
					// The stored currency, upper-cased, must name a MojobCurrency constant;
					// valueOf throws for any other name.
					model.setCurrency(MojobCurrency.valueOf(job.getString("currency").toUpperCase()));
					model.setDescription(job.getString("description"));
					Number price = job.getNumber("price");
					// A price of 0 or -5 gives the negotiable label, and 12.5 gives "12.5".
					model.setPrice(price.floatValue() <= 0 ? getString(R.string.negotiable) : String.valueOf(price.floatValue()));
					model.setPriceInNumber(price.floatValue());
					model.setTitle(job.getString("title"));
					model.setUserId(job.getString("userId"));
					// Duration and category are read as numbers and truncated to int.
					model.setDuration(job.getNumber("duration").intValue());
					model.setCategoryIndex(job.getNumber("category").intValue());
					model.setRequiredSkills(job.getString("skills"));
					model.setGeoPoint(job.getParseGeoPoint("geo"));
					// setPrice runs again here, so the shown price is whatever getDisplayCurrency
					// returns for the currency and the numeric price.
					model.setPrice(MojobCurrency.getDisplayCurrency(getResources(),model.getCurrency(), model.getPriceInNumber()));
					model.setUserId(job.getString("userId"));
					// Only the assignee's object id is kept; setupViews uses its presence to
					// choose the owner's buttons.
					ParseUser assignTo = ((ParseUser)job.getParseObject("assignTo"));
					if(assignTo!= null) {
						model.setAssignToUserId(assignTo.getObjectId());
					}
					List<String> photoUrls = new ArrayList<String>();						
					// A null or empty images list gives an empty URL list, so the photos label
					// reads 0.
					final List<ParseFile> files = job.getList("images");
					if (files != null && !files.isEmpty()) {
						for (ParseFile file : files) {
							photoUrls.add(file.getUrl());
						}
					}
					model.setPhotoUrls(photoUrls);
					model.setCompleted(job.getBoolean("isCompleted"));
					// Company name, position and logo are copied only when the isCompanyJob flag
					// is true.
					if(job.getBoolean("isCompanyJob")) {
						model.setCompanyJob(true);
						model.setCompanyName(job.getString("companyName"));
						model.setCompanyPosition(job.getString("position"));						
						ParseFile companyLogo = job.getParseFile("companyLogo");
						if (companyLogo != null && !TextUtils.isEmpty(companyLogo.getUrl())) {
							model.setCompanyLogoUrl(companyLogo.getUrl());
						}
					}
					
					// The fetched job is stored in this activity's own intent so setupViews and
					// every click handler can parse it exactly as if it had been passed in.
					getIntent().putExtra(INENT_KEY_JOB_DETAIL_DATA, JSONParser.toJson(model));
					// setupViews runs 50 ms later through a Handler on the current thread's
					// looper, not inside the Parse callback itself.
					new Handler().postDelayed(new Runnable() {						
						@Override
						public void run() {	
							setupViews();
						}
					}, 50);
				}		
			}
		});
	}
	
	/**
	 * Zooms to level 10 first; only when that animation finishes does it pan to the job and add
	 * the marker. A cancelled zoom leaves the map without a marker.
	 */
	void animateToLocation(final GoogleMap googleMap, final LatLng latLng, final String title) {
		// Zoom in, animating the camera.
		com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(10);
		googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
			
			@Override
			public void onFinish() {
				googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
				addMarker(googleMap, latLng, title);
			}
			
			@Override
			public void onCancel() {
			}
		});
	}

	void addMarker(GoogleMap googleMap, LatLng latLng, String title) {
		// Uses the same pin drawable as the AMap branch, titled with the job title.
		com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(latLng).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_location_32)).title(title);
		googleMap.addMarker(markerOptions);
	}

	/**
	 * Opens the location picker with the stored position as JSON and its mode extra set to false.
	 */
	void openMapActivity() {
		Intent toMap = new Intent(this, LocationPickerActivity.class);
		toMap.putExtra("LocationPicker.Intent", JSONParser.toJson(jobLatLng));
		toMap.putExtra("LocationPicker.Intent_MODE", false);
		startActivity(toMap);
	}
	
	@Override
	public void onUserInteraction(final View view) {
		// The region flag decides which service each of the three share buttons uses.
		boolean isUserInChina = getMojobApplication().isUserInChina();
		switch (view.getId()) {
			case R.id.job_detail_name:
			case R.id.job_detail_position:			
			 case R.id.job_detail_profile_photo:{
				// Own job: posts a navigation event for the Me tab and closes this screen. Anyone
				// else's job: opens that user's profile. Nothing happens when the JSON extra is
				// empty.
				final String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
				if (!TextUtils.isEmpty(dataJson)) {
					MojobData data = JSONParser.parse(dataJson, MojobData.class);
					ParseUser me = ParseUser.getCurrentUser();
					if(me != null && me.isAuthenticated() && me.getObjectId().equals(data.getUserId())) {
						Notify.Data.post(TabFragment.TabNavigator.Me);
						finish();
					} else {
						if(data != null && !TextUtils.isEmpty(data.getUserId())) {
							Intent toOthersProfile = new Intent(this, OthersProfileActivity.class);
							toOthersProfile.putExtra("OthersProfileActivity.Intent.USER_ID", data.getUserId());
							startActivity(toOthersProfile);
						}
					}					
				}
				break;
			}
			// Opening the viewer depends only on a non-empty cover URL; the whole job JSON is
			// passed to the viewer.
			case R.id.job_detail_photos:{
				String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
				MojobData data = JSONParser.parse(dataJson, MojobData.class);
				if (data.getCoverPhotoUrl() != null && !data.getCoverPhotoUrl().isEmpty()) { // has cover photo
					Intent toPhotosViewer = new Intent(this, PagerImageViewerActivity.class);
					toPhotosViewer.putExtra("PagerImageViewerActivity.Intent.JOB_DATA ", dataJson );
					startActivity(toPhotosViewer);
				}
				break;
			}
			case R.id.job_detail_action_chat: {
				gotoChat();
				break;
			}
			case R.id.job_edit:{
				// The edit screen receives the same JSON, and this screen closes so it is not left
				// showing stale data.
				String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
				Intent toEdit = new Intent(this, JobEditActivity.class);
				toEdit.putExtra("JobEditActivity.Intent.Data", dataJson);
				startActivity(toEdit);
				finish();
				break;
			}
			case R.id.job_mark_done:{
				String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);				
				MojobData data = JSONParser.parse(dataJson, MojobData.class);
				// Whether the job is completed directly or through rating its assignee is decided
				// after a fresh fetch in asyncMarkJobAsDone.
				asyncMarkJobAsDone(data);
				
				break;
			}
			case R.id.job_detail_action_facebook:{
				// First share button: WeChat in the China region, Facebook elsewhere.
				if (isUserInChina) {
					shareToWeChat();
				} else {
					shareToFacebook();
				}
				break;
			}
			case R.id.job_detail_action_twitter:{
				// Second share button: Weibo in the China region, Twitter elsewhere.
				if (isUserInChina) {
					shareToWeiBo();
				} else {
					shareToTwitter();
				}
				break;
			}
			case R.id.job_detail_action_whatsapp:{
				// Third share button: QQ in the China region, WhatsApp elsewhere.
				if (isUserInChina) {
					shareToQQ();
				} else {
					shareToWhatsApp();
				}
				
				break;
			}
			case R.id.job_detail_action_delete: {
				String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);				
				final MojobData data = JSONParser.parse(dataJson, MojobData.class);
				// The job is deleted only when the positive button is pressed; cancel does
				// nothing.
				showAlertConfirmDialog(this.getString(R.string.job_detail_delete_confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							asyncDeleteJob(data.getJobId());
						}
					}
				}, this.getString(R.string.delete), this.getString(R.string.cancel));
				
				break;
			}
			case R.id.job_detail_action_report: {
				String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
				MojobData data = JSONParser.parse(dataJson, MojobData.class);
				// The job is referenced by an id-only pointer, so it is not fetched. The report
				// stores the current user and that pointer.
				ParseObject job = ParseObject.create("Jobs");
				job.setObjectId(data.getJobId());
				ParseObject report = ParseObject.create("Report");
				report.put("user", ParseUser.getCurrentUser());
				report.put("job", job);
				showLoading();
				// The save result is not inspected; the callback only hides the loader.
				report.saveInBackground(new SaveCallback() {					
					@Override
					public void done(ParseException e) {						
						dismissLoading();
					}
				});
				
				break;
			}
			
				
			default:
				// Ids not handled here fall through to the base activity.
				super.onUserInteraction(view);
				break;
		}
	}
	
	

	void asyncDeleteJob(String jobId) {
		// deleteEventually queues the delete. The deletion event is posted and the screen closes
		// immediately, without waiting for the server.
		ParseObject job = ParseObject.create("Jobs");
		job.setObjectId(jobId);
		job.deleteEventually();
		Notify.Data.post(new JobDeletePayload(jobId));
		finish();
	}

	/**
	 * Re-fetches the job to read its current assignee instead of trusting the cached JSON.
	 * Unassigned jobs get the completion confirm dialog. Assigned jobs fetch the assignee's name
	 * and open the rating screen, and this method does not mark the job done itself.
	 */
	void asyncMarkJobAsDone(final MojobData data) {		
		final String jobId = data.getJobId();
		showLoading();
		ParseQuery<ParseObject> jobQuery = ParseQuery.getQuery("Jobs");
		jobQuery.getInBackground(jobId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(final ParseObject jobObject, ParseException e) {
				if(e!= null) {
					dismissLoading();
					e.printStackTrace();
					showAlertInformDialog(getString(R.string.common_error));
				} else {
					ParseUser assignTo = (ParseUser) jobObject.getParseObject("assignTo");
					if (assignTo == null) {
						dismissLoading();
						showMarkAsCompleteConfirm(jobId);
					} else {
						assignTo.fetchInBackground(new GetCallback<ParseObject>() {
							
							@Override
							public void done(ParseObject user, ParseException e) {
								// The loader is hidden before either branch, so both the error
								// dialog and the rating screen appear without it.
								dismissLoading();
								if(e!= null) {
									dismissLoading();
									e.printStackTrace();
									showAlertInformDialog(getString(R.string.common_error));
								} else {
									String assignToUsername =  ParseUtils.getDisplayParseName(user.getString("firstname"), user.getString("lastname"));
									// The rating screen receives the assignee's display name and
									// the job id as PushData JSON.
									MojobPushBroadcastReceiver.PushData pushData = new MojobPushBroadcastReceiver.PushData();
									pushData.setAssignToUserName(assignToUsername);
									pushData.setJobId(data.getJobId());
									goToRateUser(pushData);
								}
							}
						});
					}
				}
			}
		});
	}
	
	void shareToWeChat() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		final MojobData data = JSONParser.parse(dataJson, MojobData.class);
		
		// The app id is registered on each share. If WeChat is not installed, the WeChat website
		// opens instead.
		IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), WEIXIN_APP_ID);
		api.registerApp(WEIXIN_APP_ID);
		if (api.isWXAppInstalled()) {
			WXWebpageObject webpageObject=new WXWebpageObject();
			webpageObject.webpageUrl = getString(R.string.mojob_website);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpageObject;
			// Title and description are cut to 512 and 1024 by ParseUtils.smartTrim before
			// sending.
			msg.title = ParseUtils.smartTrim(data.getTitle(), 512);
			msg.description = ParseUtils.smartTrim(data.getDescription(), 1024);
			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_96);
			// The cover bytes are used as the thumbnail only when between 1 and 31,999 bytes; a
			// 45,000-byte cover, or none, falls back to the app icon.
			if (jobCoverPhotoData != null && jobCoverPhotoData.length != 0 && jobCoverPhotoData.length < 32000) {
				msg.thumbData = jobCoverPhotoData;
			} else {
				msg.thumbData = ImageUtils.convertBitmapToByeteArray(logo);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = InviteFriendsZhActivity.buildTransaction("text");
			req.message = msg;
			req.scene = 1;
			
			boolean success = api.sendReq(req);
			if (!success) {
				// fall back to WeChat's share activity with the cover photo saved as a file
				File externalDir = getExternalCacheDir();
				// Uses its own file name, separate from converPhotoName. A failed save is only
				// printed, and the share intent is still sent with this file's URI.
				File sharedJob = new File(externalDir, "job.png");
				try {
					if (jobCoverPhotoData != null && jobCoverPhotoData.length != 0) {
						FileUtils.saveOnDisk(sharedJob, jobCoverPhotoData);
					} else {
						Bitmap shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_96);
						FileUtils.saveOnDisk(sharedJob, ImageUtils.convertBitmapToByeteArray(shareIcon));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
			    // Targets one activity inside the WeChat package, sending title, description and
			    // the saved image as an image share.
			    ComponentName componentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
			    intent.setComponent(componentName);
			    intent.setAction(Intent.ACTION_SEND);
			    intent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle()); 
			    intent.putExtra(Intent.EXTRA_TITLE, data.getTitle()); 
			    intent.putExtra(Intent.EXTRA_TEXT, data.getDescription()); 
			    intent.setType("image/*");
			    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedJob));
				startActivity(intent);
			}
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getString(R.string.weixin_website)));
			startActivity(i);
		}
	}
	
	void shareToWeiBo() {
		// Nothing is sent unless the Weibo SDK's environment check passes.
		if(mWeiboShareAPI.checkEnvironment(true)) {
	    	mWeiboShareAPI.registerApp();
	    	String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
			final MojobData data = JSONParser.parse(dataJson, MojobData.class);
			WebpageObject mediaObject = new WebpageObject();
			// The thumbnail is always the app icon, and the transaction id is the current time in
			// milliseconds.
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = data.getTitle();
			mediaObject.description = data.getDescription();
			
			mediaObject.defaultText = data.getTitle();
			mediaObject.actionUrl = getString(R.string.mojob_website);
			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_96);
			mediaObject.setThumbImage(logo);
			WeiboMessage weiboMessage = new WeiboMessage();
			weiboMessage.mediaObject = mediaObject;
			
			SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.message = weiboMessage;
			mWeiboShareAPI.sendRequest(request);
	    }
	}
	
	void shareToQQ() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		final MojobData data = JSONParser.parse(dataJson, MojobData.class);
		final Bundle bundle = new Bundle();
        // Shared to Qzone. The summary appends the site, so "Fix sink" becomes "Fix sink" then a
        // new line with " via " and the website.
        bundle.putString("targetUrl", getString(R.string.mojob_website));
        bundle.putString("title", data.getTitle());
        bundle.putString("summary", data.getDescription() + "\n via " + getString(R.string.mojob_website));
        ArrayList<String> urls = new ArrayList<String>();
        // Without a cover URL, a fixed remote image URL is used instead.
        if (TextUtils.isEmpty(data.getCoverPhotoUrl())) {
			urls.add("http://firicon.fir.im/411bf5109d6011e4add02167d9ad4b5f4f1a8fe5?v=1421399748383");
		}  else {
			urls.add(data.getCoverPhotoUrl());
		}
        bundle.putStringArrayList("imageUrl", urls);
		mTencent.shareToQzone(this, bundle, new IUiListener() {
			
			@Override
			public void onError(UiError uiError) {
				showAlertInformDialog(getString(R.string.common_error));
				log(uiError.errorDetail);
			}
			
			@Override
			public void onComplete(Object response) {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	void shareToFacebook() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		final MojobData data = JSONParser.parse(dataJson, MojobData.class);
		// The native share dialog is used only when it can be presented; otherwise the post goes
		// through shareToApp with the Facebook package.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {			
			// The picture is set only when there is a cover URL. Any exception while building or
			// presenting the dialog falls back to shareToApp.
			if (TextUtils.isEmpty(data.getCoverPhotoUrl())) {
				try {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(getString(R.string.mojob_website))
					.setName(data.getTitle())
					.setDescription(data.getDescription())
					.build();
					// Tracking the pending call lets onActivityResult route the dialog result to
					// its callback.
					uiHelper.trackPendingDialogCall(shareDialog.present());	
				} catch (Exception e) {
					e.printStackTrace();
					shareToApp(appPackages[0], data.getTitle(), data.getDescription(), data.getCoverPhotoUrl());
				}				
			} else {
				try {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(getString(R.string.mojob_website))
					.setName(data.getTitle())
					.setPicture(data.getCoverPhotoUrl())
					.setDescription(data.getDescription())
					.build();
					uiHelper.trackPendingDialogCall(shareDialog.present());	
				} catch (Exception e) {
					e.printStackTrace();
					shareToApp(appPackages[0], data.getTitle(), data.getDescription(), data.getCoverPhotoUrl());
				}			
			}
		} else {
			shareToApp(appPackages[0], data.getTitle(), data.getDescription(), data.getCoverPhotoUrl());
		}
	}
	
	void shareToTwitter() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		MojobData data = JSONParser.parse(dataJson, MojobData.class);
		// Twitter uses package index 1.
		shareToApp(appPackages[1], data.getTitle(), data.getDescription(), data.getCoverPhotoUrl());
	}
	
	void shareToWhatsApp() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		MojobData data = JSONParser.parse(dataJson, MojobData.class);
		// WhatsApp uses package index 3.
		shareToApp(appPackages[3], data.getTitle(), data.getDescription(), data.getCoverPhotoUrl());
	}
	
	void goToRateUser(MojobPushBroadcastReceiver.PushData pushData) {
		Intent toRateUser = new Intent(this, RateUserActivity.class);
		// The push data is passed to the rating screen as JSON under its intent key.
		toRateUser.putExtra("RateUserActivity.Intent.DATA", JSONParser.toJson(pushData));
		startActivity(toRateUser);
	}
	
	/**
	 * The job is updated through an id-only pointer. Once the save succeeds a refresh is posted and
	 * the screen is closed; a failed save shows an error.
	 */
	void showMarkAsCompleteConfirm(final String jobId) {
		View customTitleView = getLayoutInflater().inflate(R.layout.viewlet_job_complete_title, null);
		((TextView)customTitleView.findViewById(R.id.job_alert_title)).setText(R.string.job_mark_unassigned_job_done);
		showAlertConfirmDialogWithCustomTitle(customTitleView, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					ParseObject job = ParseObject.create("Jobs");
					job.setObjectId(jobId);
					job.put("isCompleted", true);
					job.put("completedDate", new Date());
					dialog.dismiss();
					showLoading();
					job.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							dismissLoading();
							if (e != null) {
								showAlertInformDialog(getString(R.string.common_error));
							} else {
								Notify.Action.post(Action.RefreshMyJobs);
								finish();
							}
						}
					});
				}
			}
		}, this.getString(R.string.job_done), this.getString(R.string.cancel));
	}
	
	/**
	 * Builds chat data from both the job and the screen. Price, owner name and owner avatar come
	 * from the displayed views and tag, so they reflect whatever the owner query had loaded by
	 * then. It needs a signed-in user, which matches the chat button being shown only to signed-in
	 * non-owners.
	 */
	void gotoChat() {
		String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
		MojobData data = JSONParser.parse(dataJson, MojobData.class);
		Intent toChat = new Intent(this, MessagingActivity.class);			
		ChatIntentData intentData = new ChatIntentData();
		intentData.setJobId(data.getJobId());
		intentData.setJobTitle(data.getTitle());
		intentData.setOwnerId(data.getUserId());
		intentData.setApplicantId(me.getObjectId());
		intentData.setJobCoverPhotoUrl(data.getCoverPhotoUrl());
		intentData.setJobDisplayPrice(((TextView) findViewById(R.id.job_detail_price)).getText().toString());
		intentData.setOwnerAvatarUrl((String)findViewById(R.id.job_detail_profile_photo).getTag());
		ParseFile thumbPhoto = me.getParseFile("thumbnailPhoto");
		if (thumbPhoto != null && !TextUtils.isEmpty(thumbPhoto.getUrl())) {
			intentData.setApplicantAvatarUrl(thumbPhoto.getUrl());
		}
		intentData.setOwnerName(((TextView) findViewById(R.id.job_detail_name)).getText().toString());
		intentData.setApplicantName(ParseUtils.getDisplayParseName(me.getString("firstname"), me.getString("lastname")));
		toChat.putExtra("MessagingActivity.Intent", JSONParser.toJson(intentData));
		startActivity(toChat);		
	}
	
	void shareToApp(String appPackageName, String title, String description, String coverPhotoUrl) {
		// A null launch intent is taken to mean the app is not installed.
		Intent intent = this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(appPackageName);
		if (intent != null) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setPackage(appPackageName);
			File jobCoverPhoto = new File(getExternalCacheDir(), converPhotoName);
			// The cover image is attached only when this job's cover has loaded: its bytes are
			// written to the cached file first, which may still hold another job's cover.
			if (!TextUtils.isEmpty(coverPhotoUrl) && FileUtils.saveOnDisk(jobCoverPhoto, jobCoverPhotoData) > 0) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jobCoverPhoto));
			}
			// The text is the description, then " | ", the share title, the website and the Play
			// Store link for this package.
			shareIntent.putExtra(Intent.EXTRA_TITLE, title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, description + " | " + getString(R.string.mojob_share_title) + " " + getString(R.string.mojob_website)+ " Google Play Store: http://play.google.com/store/apps/details?id="+this.getPackageName());
			// The MIME type stays text/plain even when an image stream is attached.
			shareIntent.setType("text/plain");			
			startActivity(shareIntent);
		} else {
			// app not installed: open its store page
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				// Falls back to the web store page when no app handles market URIs.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}
	}
	
	/**
	 * Closes this screen only when the dismissed job's id matches the job in the intent; the JSON
	 * extra must be present for the comparison.
	 */
	public void onEventMainThread(DismissJobPayload payload) {
	  String dataJson = getIntent().getStringExtra(INENT_KEY_JOB_DETAIL_DATA);
      final MojobData data = JSONParser.parse(dataJson, MojobData.class);
      if ( data.getJobId().equals(payload.getJobId())) {
        finish();
      }
    }
	
}
