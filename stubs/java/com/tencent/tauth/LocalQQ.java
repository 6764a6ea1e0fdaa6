/*
 * Stand-in helper, not part of the QQ open SDK: records what the QQ stand-in (Tencent) shared,
 * for tests and tries to read.
 */
package com.tencent.tauth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalQQ {
    private static final List<Map<String, Object>> SHARES = new ArrayList<Map<String, Object>>();

    private LocalQQ() {
    }

    /** What was shared, oldest first. */
    public static synchronized List<Map<String, Object>> shares() {
        return new ArrayList<Map<String, Object>>(SHARES);
    }

    public static synchronized void clear() {
        SHARES.clear();
    }

    static synchronized void recordShare(Map<String, Object> share) {
        SHARES.add(Collections.unmodifiableMap(new LinkedHashMap<String, Object>(share)));
    }
}
