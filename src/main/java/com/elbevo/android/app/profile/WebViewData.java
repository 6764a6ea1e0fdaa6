package com.elbevo.android.app.profile;

/**
 * Passed to WebViewActivity as JSON under INENT_KEY_WEBVIEWDATA: the screen title and the URL of
 * the page to show (e.g. a file:///android_asset/ page from HtmlAssets).
 */
public class WebViewData {
    public static final String INENT_KEY_WEBVIEWDATA = "WebViewData.Intent";
    private String title;
    private String url;

    public WebViewData(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
