/*
 * Maps a language code to a bundled HTML asset URL for the privacy policy or the terms and
 * conditions, with one table per document keyed by the same four codes. Both getters fall back to
 * the English page for any code not in their table, so "fr" or null returns the pp_en or tc_en
 * asset.
 */
package com.elbevo.android.app.profile;

import java.util.HashMap;
import java.util.Map;

public class HtmlAssets {
    static Map<String, String> privacyPolicyUrls = new HashMap<>();

    static {
        privacyPolicyUrls.put("zh", "file:///android_asset/pp_cn.html");
        privacyPolicyUrls.put("es", "file:///android_asset/pp_es.html");
        privacyPolicyUrls.put("en", "file:///android_asset/pp_en.html");
        privacyPolicyUrls.put("nb", "file:///android_asset/pp_nb.html");
    }

    public static String getPrivacyPolicyUri(String sysLang) {
        return privacyPolicyUrls.containsKey(sysLang) ? privacyPolicyUrls.get(sysLang)
                : privacyPolicyUrls.get("en");
    }


    static Map<String, String> termsConditionsUrls = new HashMap<>();

    static {
        termsConditionsUrls.put("zh", "file:///android_asset/tc_cn.html");
        termsConditionsUrls.put("es", "file:///android_asset/tc_es.html");
        termsConditionsUrls.put("en", "file:///android_asset/tc_en.html");
        termsConditionsUrls.put("nb", "file:///android_asset/tc_nb.html");
    }

    public static String getTermsConditionsUri(String sysLang) {
        return termsConditionsUrls.containsKey(sysLang) ? termsConditionsUrls.get(sysLang)
                : termsConditionsUrls.get("en");
    }
}
