/*
 * Turns each connectivity broadcast into app events: when connected it posts NetWorkConnected on
 * the Action bus; when not, it starts NetworkUnavailableActivity, but only if the inAppRunning
 * preference is true (default false). NEW_TASK is needed because a receiver context is not an
 * activity.
 */
package com.elbevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.common.manager.PreferenceManager;
import com.elbevo.android.util.NetworkConnectivityUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkConnectivityUtils.isConnectedToNetwork(context)) {
			Notify.Action.post(Action.NetWorkConnected);
		} else {
			// check if application is running
			boolean isAppRunning = PreferenceManager.getInstance(context).read(
					"inAppRunning", false);
			if (isAppRunning) {
				Intent toAlert = new Intent(context, NetworkUnavailableActivity.class);
				toAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(toAlert);
			}
		}
	}

}
