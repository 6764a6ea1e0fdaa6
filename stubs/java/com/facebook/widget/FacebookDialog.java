/*
 * Stand-in for the Facebook Android SDK 3.x FacebookDialog (share dialog). The dialog can always be
 * presented; present() records the share in com.facebook.LocalFacebook (type "share_dialog") and
 * succeeds without launching the Facebook app.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.LocalFacebook;

import java.util.LinkedHashMap;
import java.util.Map;

public class FacebookDialog {
    private final Map<String, Object> share;

    private FacebookDialog(Map<String, Object> share) {
        this.share = share;
    }

    /**
     * Answers true for any context and features, whereas the SDK answers true only when an
     * installed Facebook app supports every requested feature.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return true;
    }

    public PendingCall present() {
        LocalFacebook.recordShare(share);
        return new PendingCall();
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        PendingCall() {
        }
    }

    public static class ShareDialogBuilder {
        private final Map<String, Object> share = new LinkedHashMap<String, Object>();

        public ShareDialogBuilder(Activity activity) {
            share.put("type", "share_dialog");
        }

        public ShareDialogBuilder setLink(String link) {
            share.put("link", link);
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            share.put("name", name);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            share.put("picture", picture);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            share.put("description", description);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(share);
        }
    }
}
