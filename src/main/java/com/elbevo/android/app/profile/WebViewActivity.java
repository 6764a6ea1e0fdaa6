package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.webkit.WebView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.JSONParser;

/**
 * Shows one page, e.g. the privacy policy or the terms from the app's assets. The page comes as
 * WebViewData JSON under WebViewData.INENT_KEY_WEBVIEWDATA.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dataInJson = getIntent().getStringExtra(WebViewData.INENT_KEY_WEBVIEWDATA);
        WebViewData data = JSONParser.parse(dataInJson, WebViewData.class);
        super.setContentView(R.layout.activity_webview);
        super.setupActionBar();
        setTitle(data.getTitle());
        WebView webView = (WebView) findViewById(R.id.webview_page);
        webView.loadUrl(data.getUrl());
    }
}
