package com.elbevo.android.common.custom;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The tab host of fragment_tab (inflated as @android:id/tabhost).
 */
public class MojobFragmentTabHost extends FragmentTabHost {

    public MojobFragmentTabHost(Context context) {
        super(context);
    }

    public MojobFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
