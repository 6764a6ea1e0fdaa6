/*
 * Replaces Parse's push handling with routing on the type field of the com.parse.Data JSON extra.
 * CHAT_NEW_MESSAGE shows the usual notification on receipt; when opened, it switches to the Chat
 * tab if ApplicationActivity is flagged as running, else starts it with the push extras.
 * JOB_REMINDER shows the notification and starts AlertActivity on receipt, and on open switches to
 * Home and then starts AlertActivity. Any other non-empty type only vibrates; missing data or type
 * does nothing, not even a notification.
 */
package com.elbevo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import com.elbevo.android.app.AlertActivity;
import com.elbevo.android.app.TabFragment;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.common.manager.PreferenceManager;
import com.elbevo.android.util.BundleLogger;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.LoggingUtils;
import com.parse.ParsePushBroadcastReceiver;

public class MojobPushBroadcastReceiver extends ParsePushBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	protected void onPushDismiss(Context context, Intent intent) {
		super.onPushDismiss(context, intent);
		LoggingUtils.error(this.getClass().getName(), "onPushDismiss");
		BundleLogger.dumpBundle(intent.getExtras());
	}

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		LoggingUtils.error(this.getClass().getName(), "onPushOpen");
		// super.onPushOpen is not called, so handleIntent alone decides what opens.
		handleIntent(context, intent, IntentActionType.OPEN);

	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		LoggingUtils.error(this.getClass().getName(), "onPushReceive");
		handleIntent(context, intent, IntentActionType.RECEIVE);
	}

	void handleIntent(final Context context, final Intent intent,
			final IntentActionType intentType) {
		getPreferenceManager(context).read("inAppRunning", false);
		// Flag kept in preferences; false when never written, which sends chat opens down the
		// startActivity path.
		boolean isApplicationActivityRunning = getPreferenceManager(context).read("isApplicationActivityRunning", false);

		BundleLogger.dumpBundle(intent.getExtras());
		String parseData = intent.getStringExtra("com.parse.Data");
		if (!TextUtils.isEmpty(parseData)) {
			PushData pushData = JSONParser.parse(parseData, PushData.class);
			if (!TextUtils.isEmpty(pushData.getType())) {
				if ("CHAT_NEW_MESSAGE".equals(pushData.getType())) {
					if (IntentActionType.OPEN == intentType) {
						if (isApplicationActivityRunning) {
							Notify.Data.post(TabFragment.TabNavigator.Chat);
						} else {
							Intent startApp = new Intent(context, ApplicationActivity.class);
							startApp.putExtras(intent.getExtras());
							// NEW_TASK is required when starting an activity from a receiver
							// context; CLEAR_TOP with SINGLE_TOP brings back an
							// ApplicationActivity already in the task, removing activities above
							// it, and hands it the intent instead of creating a new one.
							startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP	| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							
							context.startActivity(startApp);
						}
					} else if (IntentActionType.RECEIVE == intentType) {
						super.onPushReceive(context, intent);
					}
				} else if ("JOB_REMINDER".equals(pushData.getType())) {
					if (IntentActionType.OPEN == intentType) {
						Notify.Data.post(TabFragment.TabNavigator.Home);
						// The Handler binds to the thread running the receiver, and the 200 ms
						// delay makes AlertActivity start after the Home tab request has been
						// posted.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(context, AlertActivity.class);
								i.putExtras(intent.getExtras());
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							}
						}, 200);
					} else if (IntentActionType.RECEIVE == intentType) {
						// Here the system notification and AlertActivity both appear without
						// waiting for the user to open the push.
						super.onPushReceive(context, intent);
						Intent i = new Intent(context, AlertActivity.class);
						i.putExtras(intent.getExtras());
						// start a new activity from context - application context
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				} else {
					vibrate(context);
				}
			}
		}
	}

	/**
	 * Tells handleIntent whether the push was opened by the user or only delivered.
	 */
	enum IntentActionType {
		OPEN, RECEIVE
	}

	/**
	 * Vibrates for 500 ms; the service is looked up on each call.
	 */
	void vibrate(Context context) {
		// Vibrate the mobile phone
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
				.vibrate(500);
	}

	public PreferenceManager getPreferenceManager(Context context) {
		return PreferenceManager.getInstance(context);
	}

	public static final class PushData extends PushDataBase {
		String jobId;
		String jobTitle;
		String assignToUserName;

		public String getJobId() {
			return jobId;
		}

		public void setJobId(String jobId) {
			this.jobId = jobId;
		}

		public String getJobTitle() {
			return jobTitle;
		}

		public String getAssignToUserName() {
			return assignToUserName;
		}

		public void setAssignToUserName(String assignToUserName) {
			this.assignToUserName = assignToUserName;
		}
	}

	public static class PushDataBase {
		String alert;
		String push_hash;
		String type;

		public String getAlert() {
			return alert;
		}

		public void setAlert(String alert) {
			this.alert = alert;
		}

		public String getPush_hash() {
			return push_hash;
		}

		public void setPush_hash(String push_hash) {
			this.push_hash = push_hash;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}
}
