package com.elbevo.android.app.post;

import android.content.Intent;

/**
 * An activity result for a photo request (camera or gallery). The host activity posts it on
 * Notify.Data from onActivityResult, because PostFragment starts its photo intents through the
 * activity. JobEditActivity builds one itself and handles it directly.
 */
public class PhotoIntentData {
    private final int requestCode;
    private final int resultCode;
    private final Intent intent;

    public PhotoIntentData(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * The result Intent; may be null (a camera shot with EXTRA_OUTPUT returns no data).
     */
    public Intent getIntent() {
        return intent;
    }
}
