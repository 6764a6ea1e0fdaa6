package com.elbevo.android.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.elbevo.android.app.TabFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.common.manager.PreferenceManager;

/**
 * Base of every fragment. From onCreate to onDestroy the fragment is registered on the Action and
 * Data buses, including while it is detached from its tab.
 */
public abstract class BaseFragment extends Fragment {

    private Context mAppContext;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUserInteraction(v);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAppContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Notify.Action.register(this);
        Notify.Data.register(this);
    }

    @Override
    public void onDestroy() {
        Notify.Action.unregister(this);
        Notify.Data.unregister(this);
        super.onDestroy();
    }

    /**
     * Null while the fragment is not attached.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * May be called from any thread, also after the fragment is detached.
     */
    public PreferenceManager getPreferenceManager() {
        return PreferenceManager.getInstance(mAppContext);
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

    public void onUserInteraction(View v) {
    }

    public void addEmptyView(ListView list) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.addEmptyView(list);
        }
    }

    public void removeEmptyView(ListView list) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.removeEmptyView(list);
        }
    }

    public void onEventMainThread(Action action) {
    }

    /**
     * Tab switches arrive on both buses (the push receiver posts them on Data).
     */
    public void onEventMainThread(TabFragment.TabNavigator navigator) {
    }
}
