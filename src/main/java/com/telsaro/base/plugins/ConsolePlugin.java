/*
 * Answers the page with the activity's recent console messages.
 */
package com.telsaro.base.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONArray;

public class ConsolePlugin extends AndroidWebViewPlugin {
    public ConsolePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public JSONArray getLastConsoleMessages(JsCallContext context) {
        // Copied into a JSONArray so the answer is sent as a JSON array.
        return new JSONArray(activity.getLastConsoleMessages());
    }
}
