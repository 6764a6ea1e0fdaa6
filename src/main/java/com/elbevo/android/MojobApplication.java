/*
 * Holds process-wide state and runs app startup: onCreate sets up Parse, Facebook login, the image
 * loader, Flurry and AppsFlyer, saves the signed-in user's installation and starts background
 * loads of the Parse config and the IP-based location. The config arrives through a callback, and
 * the IP location as an event on the Notify bus, which also carries Action commands;
 * NetWorkConnected reruns the installation save, config load and IP lookup.
 */
package com.elbevo.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.elbevo.android.app.home.AsyncIpGeoDecodeTask;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.ParseUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Locale;

public class MojobApplication extends Application {

	public static void initImageLoader(Context context) {
		// NORM_PRIORITY - 2 is 3, below normal priority; LIFO loads the most recently requested
		// images first; the disk cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	private String userCountryCode;
	private ParseConfig mParseConfig;
	private String sysLang = Locale.getDefault().getLanguage();
	private Location userGeoLocation;
	public static final String COUNTRY_CODE_CHINA = "CN";

	/**
	 * Created once with an empty provider and only ever changed in place, so the object
	 * getMyLocation returns sees later coordinate updates.
	 */
	private Location userIpGeoLocation = new Location("");
	public Location getUserGeoLocation() {
		return userGeoLocation;
	}
	public void setUserGeoLocation(Location userGeoLocation) {
		this.userGeoLocation = new Location(userGeoLocation);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered first so the event from AsyncIpGeoDecodeTask, started below, reaches
		// onEventMainThread.
		Notify.Data.register(this);
		Notify.Action.register(this);

		// Enable Parse.com crash reporting
		ParseCrashReporting.enable(this);
		// The app reaches the backend through the parse_server_url setting (a string resource).
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY")
				.server(getString(R.string.parse_server_url)).build());

		// Facebook SDK
		ParseFacebookUtils.initialize(getString(R.string.app_id));

		// initialize Universal Image Loader
		initImageLoader(getApplicationContext());

		installationAndPush();

		// Asynchronously loads the latest parse config
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig config, ParseException e) {
				if (e == null) {
					// A failed fetch leaves the previous config, or null, in place.
					mParseConfig = config;
				}
			}
		});

		// read IP geo location
		new AsyncIpGeoDecodeTask(this).execute();

		// get system language
		sysLang = Locale.getDefault().getLanguage();

		// flurry agent
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			FlurryAgent.setVersionName(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		
		// AppsFlyer
		ParseUser me = null;
		// The user id is set only for a cached user that is authenticated; otherwise no AppsFlyer
		// user id is set here.
		if (((me = ParseUser.getCurrentUser()) != null) && (me.isAuthenticated())) {
		    AppsFlyerLib.setAppUserId(me.getObjectId());
		}
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.setUseHTTPFalback(true);
	}

	public void logoutInstallation() {
		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		// The user pointer stays on the installation and only the flag changes; the background
		// save has no callback, so a failed save goes unreported.
		installation.put("hasLogin", false);
		installation.saveInBackground();
	}

	public void installationAndPush() {
		Log.e("", "installationAndPush");
		// add userId to installation
		ParseUser me = ParseUser.getCurrentUser();
		if (me != null) {
			ParseInstallation installation = ParseInstallation
					.getCurrentInstallation();
			installation.put("user", me);
			installation.put("hasLogin", true);
			installation.put("model", Build.MODEL);
			installation.put("osVersion", Build.VERSION.RELEASE);
			// The push subscription is attempted only after this save succeeds; either failure is
			// only logged, and the whole step repeats on the next SaveAppInstallation or
			// NetWorkConnected action.
			installation.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						// save installation success
						ParsePush.subscribeInBackground("",
								new SaveCallback() {

									@Override
									public void done(ParseException e) {
										if (e == null) {
											Log.e("com.parse.push",
													"successfully subscribed to the push broadcast channel.");
										} else {
											Log.e("com.parse.push",
													"failed to subscribe for push");
										}
									}
								});

					} else {
						Log.e("com.parse.push",
								"error in saving installations");
						e.printStackTrace();
					}
				}
			});
		}
	}

	public boolean isUserInChina() {
		// equalsIgnoreCase returns false for a null code, so this is false until the IP lookup
		// reports; "cn" and "CN" both give true.
		return COUNTRY_CODE_CHINA.equalsIgnoreCase(userCountryCode);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Notify.Data.unregister(this);
		Notify.Action.unregister(this);
	}

	/*
	 * Geo-location
	 */

	public Location getMyLocation() {
		return userIpGeoLocation;
	}

	public void setMyLocation(Location loc) {
		// A null location is ignored, and only latitude and longitude are copied into the shared
		// instance.
		if (loc != null) {
			userIpGeoLocation.setLatitude(loc.getLatitude());
			userIpGeoLocation.setLongitude(loc.getLongitude());
		}
	}

	public ParseConfig getParseConfig() {
		return mParseConfig;
	}

	public void onEventMainThread(
			AsyncIpGeoDecodeTask.IPGeoLocation ipGeoLocation) {
		Log.e("app", "country code of app: " + ipGeoLocation.getCountryCode());
		// The country code is replaced on every result, but the IP coordinates are written only
		// while userIpGeoLocation is not yet available, so coordinates from setMyLocation or an
		// earlier result are kept.
		userCountryCode = ipGeoLocation.getCountryCode();
		// set IP location as default location
		if (!ParseUtils.isLocationAvailable(userIpGeoLocation)) {
			userIpGeoLocation.setLatitude(ipGeoLocation.getLat());
			userIpGeoLocation.setLongitude(ipGeoLocation.getLon());
			// UserIpLocationAvailable is posted only when no device location is set or the one set
			// is not available.
			if (userGeoLocation == null
					|| !ParseUtils.isLocationAvailable(userGeoLocation)) {
				Notify.Action.post(Action.UserIpLocationAvailable);
			}
		}
	}

	public void onEventMainThread(Action action) {
		switch (action) {
		case SaveAppInstallation:
			installationAndPush();
			break;
		case SaveLogoutInstallation:
			logoutInstallation();
			break;
		case NetWorkConnected:
			installationAndPush();
			// Asynchronously loads the latest parse config
			ParseConfig.getInBackground(new ConfigCallback() {
				@Override
				public void done(ParseConfig config, ParseException e) {
					if (e == null) {
						mParseConfig = config;
					}
				}
			});
			// read IP geo location
			new AsyncIpGeoDecodeTask(this).execute();
		}
	}
}
