/*
 * Page-callable getters that each return one value from the activity, so every call is answered
 * through the page callback. Lookup keys come from the first argument.
 */
package com.telsaro.base.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONException;

public class AndroidPlatformPlugin extends AndroidWebViewPlugin {
    public AndroidPlatformPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public String getMetaData(JsCallContext context) throws JSONException {
        return activity.getMetaData(context.args.getString(0));
    }

    public String getStringResourceByName(JsCallContext context) throws JSONException {
        return activity.getStringResourceByName(context.args.getString(0));
    }

    public String getIdfa(JsCallContext context) {
        return activity.getIdfa();
    }

    public boolean isAudioPluginAvailable(JsCallContext context) {
        return activity.isAudioPluginAvailable();
    }
}
