/*
 * Stand-in helper, not part of the Weibo Android SDK: holds the local identity that the Weibo
 * sign-in stand-in (auth.sso.SsoHandler) completes with, and records what the share stand-in
 * (api.share.WeiboShareSDK) shared. A test or a try sets the identity as plain data; the local
 * backend answers users/show.json and statuses/upload.json for the same uid/token.
 */
package com.sina.weibo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalWeibo {
    private static String uid;
    private static String token;
    private static long expiresInSeconds;
    private static final List<Map<String, Object>> SHARES = new ArrayList<Map<String, Object>>();

    private LocalWeibo() {
    }

    /** Sets the identity the next sign-in completes with; the token expires expiresInSeconds after it. */
    public static synchronized void setIdentity(String uid, String token, long expiresInSeconds) {
        LocalWeibo.uid = uid;
        LocalWeibo.token = token;
        LocalWeibo.expiresInSeconds = expiresInSeconds;
    }

    /** Forgets the identity (sign-ins are then cancelled) and the recorded shares. */
    public static synchronized void clear() {
        setIdentity(null, null, 0);
        SHARES.clear();
    }

    public static synchronized String uid() {
        return uid;
    }

    public static synchronized String token() {
        return token;
    }

    public static synchronized long expiresInSeconds() {
        return expiresInSeconds;
    }

    /** What was shared through the share API, oldest first. */
    public static synchronized List<Map<String, Object>> shares() {
        return new ArrayList<Map<String, Object>>(SHARES);
    }

    /** Called by the share stand-in. */
    public static synchronized void recordShare(Map<String, Object> share) {
        SHARES.add(Collections.unmodifiableMap(new LinkedHashMap<String, Object>(share)));
    }
}
