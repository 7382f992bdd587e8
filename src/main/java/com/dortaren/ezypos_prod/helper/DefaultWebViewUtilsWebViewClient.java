/*
 * WebViewClient that keeps every navigation inside the WebView and logs page start, page finish
 * and load errors under the tag passed to the constructor.
 */
package com.dortaren.ezypos_prod.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web client shared by the e-menu and branch manager screens: pages open inside the same WebView
 * and page events are logged under the screen's tag.
 */
public class DefaultWebViewUtilsWebViewClient extends WebViewClient {
    private final String tag;
    /**
     * Held only to check whether the screen is closing before an error is logged.
     */
    private final Activity activity;

    public DefaultWebViewUtilsWebViewClient(String tag, Activity activity) {
        this.tag = tag;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets this WebView load the link itself instead of handing it to another
        // app.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(tag, "onPageStarted: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(tag, "onPageFinished: " + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors are logged only while the activity is still running, so loads cut short by the
        // screen closing are not logged.
        if (!activity.isFinishing()) {
            Log.e(tag, "onReceivedError: " + request.getUrl() + " " + error.getDescription());
        }
    }
}
