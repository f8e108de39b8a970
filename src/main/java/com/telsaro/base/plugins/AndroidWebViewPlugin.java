/*
 * Base of the page-callable plugins; it holds the WebView and the activity that subclasses use to
 * reach the page and the platform.
 */
package com.telsaro.base.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

/**
 * A native plugin of the game's page: its public methods that take one JsCallContext are the ones the page can call.
 */
public abstract class AndroidWebViewPlugin {
    protected final WebView webView;
    protected final BaseAppActivity activity;

    public AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}
