/*
 * Stand-in helper, not part of the Facebook Android SDK: holds the local identity that the
 * Facebook sign-in stand-in (com.parse.ParseFacebookUtils) signs in with and that the Graph "me"
 * request answers from, and records what the share stand-ins shared. A test or a try sets the
 * identity as plain data; the local backend must know the same id/token pair (its facebook auth
 * adapter, POST /local/identities) for the Parse sign-in to succeed.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalFacebook {
    private static String id;
    private static String token;
    private static Map<String, Object> profile = Collections.emptyMap();
    private static final List<Map<String, Object>> SHARES = new ArrayList<Map<String, Object>>();

    private LocalFacebook() {
    }

    /**
     * Sets the identity the next sign-in completes with. profile holds Graph user fields by their
     * Graph names, e.g. name, first_name, last_name, email, gender, birthday ("MM/dd/yyyy"),
     * location; it may be null.
     */
    public static synchronized void setIdentity(String id, String token, Map<String, ?> profile) {
        LocalFacebook.id = id;
        LocalFacebook.token = token;
        LocalFacebook.profile = profile == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(profile));
    }

    /** Forgets the identity (sign-ins are then cancelled) and the recorded shares. */
    public static synchronized void clear() {
        setIdentity(null, null, null);
        SHARES.clear();
    }

    public static synchronized String id() {
        return id;
    }

    public static synchronized String token() {
        return token;
    }

    public static synchronized Map<String, Object> profile() {
        return profile;
    }

    /** What was shared, oldest first: Graph posts (type "graph") and share dialogs (type "share_dialog"). */
    public static synchronized List<Map<String, Object>> shares() {
        return new ArrayList<Map<String, Object>>(SHARES);
    }

    /** Called by the share stand-ins. */
    public static synchronized void recordShare(Map<String, Object> share) {
        SHARES.add(Collections.unmodifiableMap(new LinkedHashMap<String, Object>(share)));
    }
}
