/*
 * Loads one page from the app's assets into a WebView, building the URL from the asset root plus
 * the FILE_NAME extra.
 */
package com.pririlin.activities.misc;

import android.os.Bundle;
import android.webkit.WebView;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;

/** Shows the app's HTML page from the assets named by the FILE_NAME extra, e.g. terms.html. */
public class WebViewActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = (WebView) findViewById(R.id.webView);
        // The extra is appended unchanged, so it is read as a path relative to the assets folder.
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("FILE_NAME"));
    }
}
