/*
 * Hosts the login and registration screens as two tabs and opens on the tab chosen by an intent
 * extra, defaulting to login. Activity results are passed to ParseFacebookUtils so the Facebook
 * login started in LoginFragment can complete. Back navigation posts VisitAsGuestUser, and
 * AppException events are shown as an alert.
 */
package com.elbevo.android.app.profile;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.AppException;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.BundleLogger;
import com.parse.ParseFacebookUtils;

public class LoginRegisterActivity extends BaseActivity {

    /**
     * Tab indexes, which must match the order tabs are added in setupTabs.
     */
    public static final int INTENT_DATA_TAB_LOGIN = 0;
    public static final int INTENT_DATA_TAB_REGISTER = 1;
    public static final String INTENT_KEY_TAB = "intent_key_tab";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        setupActionBar(true);

        setupTabs();
    }

    /**
     * setup fragment tabs
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void setupTabs() {
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        tabHost.setup(getApplicationContext(), getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("Login").setIndicator(getString(R.string.profile_login)),
                LoginFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Register").setIndicator(getString(R.string.profile_register)),
                RegisterFragment.class, null);

        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        // Restyles each tab: every tab gets the login tab background and title text that is not
        // forced to upper case.
        for(int i = 0, size = tabWidget.getChildCount(); i < size; i++) {
            View tab = tabWidget.getChildAt(i);
            tab.setBackgroundResource(R.drawable.button_selector_login_tab);

            TextView tabText = (TextView) tab.findViewById(android.R.id.title);
            tabText.setAllCaps(false);
        }

        // Defaults to 0, the login tab, when the extra is absent.
        int tabIndex = getIntent().getIntExtra(INTENT_KEY_TAB, 0);
        tabHost.setCurrentTab(tabIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            BundleLogger.dumpBundle(data.getExtras());
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Without this, the Facebook login callback in LoginFragment would never be called.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posted on every back press after the default handling, so leaving the screen counts as
        // continuing as a guest.
        Notify.Action.post(Action.VisitAsGuestUser);
    }

    /*
    ------------------------------------------------------------------
    @ Notify
    ------------------------------------------------------------------
    */

    public void onEventMainThread(AppException e) {
        // Shows login errors, such as bad credentials or a failed Graph request, as an alert on
        // this activity.
        showAlertInformDialog(e.getExceptionMessage());
    }

}
