/*
 * Splash screen that shows activity_entry, starts ApplicationActivity 3 s after creation and
 * finishes itself 4 s after that, with both steps posted to one Handler. Any ACTION_VIEW intent
 * with a data URI, whether at launch or delivered later, is passed with the current Parse
 * installation to AppsFlyerMojobReceiver.
 */
package com.elbevo.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.elbevo.android.analytics.AppsFlyerMojobReceiver;
import com.elbevo.android.base.BaseActivity;
import com.parse.ParseInstallation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EntryActivity extends BaseActivity {

	static Map<String, String> syslangMapping = new HashMap<String, String>();
	static {
		syslangMapping.put("zh", "zh-Hans");
		syslangMapping.put("es", "es");
		syslangMapping.put("en", "en");
		syslangMapping.put("nb", "nb");
	}

	/**
	 * Read-only view over syslangMapping rather than a copy, so entries put into syslangMapping
	 * still show through it.
	 */
	public static final Map<String, String> SYS_LANG_MAPPING = Collections.unmodifiableMap(syslangMapping);

	/**
	 * Runs the delayed steps below; whatever is still pending is dropped in onDestroy.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppsFlyerLib.sendTracking(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
		// If the activity is destroyed within these 3000 ms, ApplicationActivity is never started.
		goToApp(3000);
		getReferer(getIntent());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getReferer(intent);
	}

	void goToApp(long delayInMills) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gotoApp();
			}
		}, delayInMills);
	}

	void gotoApp() {
		Intent toApp = new Intent(this, ApplicationActivity.class);
		startActivity(toApp);
		// finish after a delay
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 4000);
	}

	void getReferer(Intent intent) {
		if ((intent.getData() != null)
				&& (Intent.ACTION_VIEW.equals(intent.getAction()))) {
		    AppsFlyerMojobReceiver.collectAppsFlyerInfo(ParseInstallation.getCurrentInstallation(), intent.getData().toString());
		}
	}
}
