/*
 * Shows or hides the on-screen keyboard for a view. Landscape shows it directly through
 * InputMethodManager, while portrait focuses the view and replays a synthetic tap on it after a
 * delay. Hiding goes through the view's window token.
 */
package com.elbevo.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtils {

    /**
     * private constructor
     */
    private SoftKeyboardUtils() {
    }

    public static void showSoftKeyBoardForView(final View input) {
        if (input != null) {
            boolean isLandscape = false;
            int currentOrientation = input.getContext().getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            }

            // Focus is requested first because showSoftInput acts on the focused view; the
            // keyboard is then forced both by toggling and by showSoftInput.
            if (isLandscape) {
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);

            } else {
                // simulate a tap on the view after a short delay to bring up the keyboard
                float offsetX = 600.0f;
                float offsetY = 0.0f;
                // Both events are created now, with the same timestamps, at view-local point (600,
                // 0) and dispatched later, so the tap carries the time of this call rather than of
                // delivery.
                final MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, offsetX, offsetY, 0);
                final MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, offsetX, offsetY, 0);
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the UI thread; the runnable fires 200 ms later.
                final Handler h = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        input.requestFocus();
                        input.dispatchTouchEvent(down);
                        input.dispatchTouchEvent(up);
                    }
                };
                h.postDelayed(r, 200);
            }
        }
    }


    public static void hideSoftKeyBoardForView(View view) {
        if (view != null) {
            InputMethodManager im = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
