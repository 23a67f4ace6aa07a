/*
 * Full-screen web page: onCreate reads the url extra and loads it into the WebView, the back
 * button finishes the activity, and onDestroy releases the WebView before the activity goes.
 */
package com.dorsaria.miinfm.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsaria.miinfm.R;

/**
 * Shows the web page given in the "url" extra (privacy policy, user agreement).
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WebViewActivity";

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // Back finishes the activity at once; it does not step back through the page's history.
        findViewById(R.id.btn_back).setOnClickListener(this::onClick);

        webView = findViewById(R.id.web_view);
        // Links on the page open here instead of in a browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        Log.i(TAG, "load " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Called before super.onDestroy; the WebView must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }
}
