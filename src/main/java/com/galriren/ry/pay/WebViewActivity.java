/*
 * Loads the intent's "URL" into a WebView with JavaScript on. It leaves at once with a toast when
 * the address is missing or empty.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the web page whose address the caller puts in the "URL" extra (the verification guide of
 * RealNameAuthenticationActivity). Links open in the same view; Back goes back through the pages
 * first, and the page's title shows in the title bar.
 */
public class WebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        final TextView titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        // JavaScript is on for every page loaded, including links followed inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks the link as handled, and the loadUrl call above opens it in
                // this same view.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each title the page reports replaces the title bar text.
                titleView.setText(title);
            }
        });

        // The caller's address is null until its guide request has answered.
        String url = getIntent().getStringExtra("URL");
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "链接地址为空", Toast.LENGTH_SHORT).show();
            finish();
            // The return stops onCreate, so loadUrl is never called with a missing address.
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken here only while the WebView has history; on the first page it falls
        // through and closes the activity as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
