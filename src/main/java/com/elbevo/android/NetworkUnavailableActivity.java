/*
 * Notice screen that NetworkChangeReceiver opens while offline; it closes itself when the
 * NetWorkConnected action arrives.
 */
package com.elbevo.android;

import android.os.Bundle;
import android.view.Window;

import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;

public class NetworkUnavailableActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_unavailable);
	}
	
	@Override
	public void onEventMainThread(Action action) {
		if (Action.NetWorkConnected == action) {
			finish();
		}
	}
}
