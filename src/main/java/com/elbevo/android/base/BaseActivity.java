package com.elbevo.android.base;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.elbevo.android.MojobApplication;
import com.elbevo.android.R;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.common.manager.PreferenceManager;

/**
 * Base of every screen. From onCreate to onDestroy the activity is registered on the Action, Data
 * and Exception buses; onEventMainThread(Action) guarantees it has a handler there. onCreate does
 * not touch the window, so subclasses may still request window features after super.onCreate.
 */
public abstract class BaseActivity extends FragmentActivity {

    private ProgressDialog mLoadingDialog;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUserInteraction(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Notify.Action.register(this);
        Notify.Data.register(this);
        Notify.Exception.register(this);
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        Notify.Action.unregister(this);
        Notify.Data.unregister(this);
        Notify.Exception.unregister(this);
        super.onDestroy();
    }

    /**
     * "inAppRunning" tells NetworkChangeReceiver and MojobPushBroadcastReceiver that a screen of
     * the app is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getInstance(this).save("inAppRunning", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getInstance(this).save("inAppRunning", false);
    }

    /**
     * Up in the action bar acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call after setContentView. Shows Up in the action bar.
     */
    protected void setupActionBar() {
        setupActionBar(true);
    }

    protected void setupActionBar(boolean homeAsUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setHomeButtonEnabled(homeAsUp);
        }
    }

    public MojobApplication getMojobApplication() {
        return (MojobApplication) getApplication();
    }

    /**
     * May be called from any thread.
     */
    public void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    /**
     * One listener for all clickable views; it hands the click to onUserInteraction(View).
     */
    public View.OnClickListener getClickListener() {
        return mClickListener;
    }

    /**
     * Clicks of views using getClickListener(). Subclasses handle their view ids and pass the rest
     * here.
     */
    public void onUserInteraction(View v) {
    }

    /**
     * Shows the loading dialog, unless it is already showing.
     */
    public void showLoading() {
        if (isFinishing() || (mLoadingDialog != null && mLoadingDialog.isShowing())) {
            return;
        }
        mLoadingDialog = ProgressDialog.show(this, null, getString(R.string.loading_dialog_message),
                true);
    }

    /**
     * May be called any number of times.
     */
    public void dismissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    public void showAlertInformDialog(String message) {
        showAlertInformDialog(message, null);
    }

    /**
     * The listener, if any, gets the OK button (BUTTON_POSITIVE).
     */
    public void showAlertInformDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(R.string.ok), listener).show();
    }

    /**
     * Both buttons go to the listener, as BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    public void showAlertConfirmDialog(String message, DialogInterface.OnClickListener listener,
            String positiveLabel, String negativeLabel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener).show();
    }

    public void showAlertConfirmDialogWithCustomTitle(View customTitle,
            DialogInterface.OnClickListener listener, String positiveLabel, String negativeLabel) {
        new AlertDialog.Builder(this).setCustomTitle(customTitle)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener).show();
    }

    /**
     * The listener gets the index of the chosen option.
     */
    public void showOptionsDialog(String[] options, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setItems(options, listener).show();
    }

    public void showOptionsDialog(String title, String[] options,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setItems(options, listener).show();
    }

    public void showOptionsDialogWithCustomTitle(View customTitle, String[] options,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setCustomTitle(customTitle).setItems(options, listener)
                .show();
    }

    public void showShortAlertToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts viewlet_empty_view next to the list, shown while the list's adapter is empty.
     */
    public void addEmptyView(ListView list) {
        if (list == null || list.getEmptyView() != null) {
            return;
        }
        View emptyView = getLayoutInflater().inflate(R.layout.viewlet_empty_view, null);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) list.getParent()).addView(emptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(emptyView);
    }

    public void removeEmptyView(ListView list) {
        if (list == null || list.getEmptyView() == null) {
            return;
        }
        View emptyView = list.getEmptyView();
        ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        list.setEmptyView(null);
    }

    /**
     * Fragments ask their activity for the loading dialog with ShowLoading and DismissLoading.
     */
    public void onEventMainThread(Action action) {
        switch (action) {
            case ShowLoading:
                showLoading();
                break;
            case DismissLoading:
                dismissLoading();
                break;
            default:
                break;
        }
    }
}
