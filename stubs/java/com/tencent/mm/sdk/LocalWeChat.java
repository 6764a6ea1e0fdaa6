/*
 * Stand-in helper, not part of the WeChat SDK: records what the WeChat stand-in
 * (openapi.WXAPIFactory) sent, for tests and tries to read.
 */
package com.tencent.mm.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalWeChat {
    private static final List<Map<String, Object>> SENT = new ArrayList<Map<String, Object>>();

    private LocalWeChat() {
    }

    /** What was sent, oldest first. */
    public static synchronized List<Map<String, Object>> sent() {
        return new ArrayList<Map<String, Object>>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }

    /** Called by the WeChat stand-in. */
    public static synchronized void recordSent(Map<String, Object> request) {
        SENT.add(Collections.unmodifiableMap(new LinkedHashMap<String, Object>(request)));
    }
}
