/*
 * Bridge object the page calls by name. call looks up a registered plugin, wraps the arguments in
 * a JsCallContext and uses reflection to invoke the public method of that name, all on the main
 * thread. Results of methods that are not void go back through _callJsCallback as a script that
 * calls the page's callback. Any failure along the way is recorded and the page gets no answer for
 * that call.
 */
package com.telsaro.base.plugins;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AndroidNativePlugin extends AndroidWebViewPlugin {
    /**
     * Keyed by the name the page sends; adding the same name again replaces the earlier plugin.
     */
    private final HashMap<String, AndroidWebViewPlugin> plugins = new HashMap<>();

    public AndroidNativePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void addPlugin(String name, AndroidWebViewPlugin plugin) {
        plugins.put(name, plugin);
    }

    @JavascriptInterface
    public void call(final String plugin, final String method, final String args, final int callbackId) {
        activity.runOnMainThread(() -> {
            try {
                AndroidWebViewPlugin target = plugins.get(plugin);
                if (target == null) {
                    throw new NoSuchMethodException("unknown plugin " + plugin);
                }
                JsCallContext context = new JsCallContext(plugin, method, new JSONArray(args), callbackId);
                // Only public methods that take exactly one JsCallContext match, inherited ones
                // included; any other name throws NoSuchMethodException and is recorded.
                Method callable = target.getClass().getMethod(method, JsCallContext.class);
                Object result = callable.invoke(target, context);
                // Void methods send no answer; a method that returns null still answers, with null
                // data.
                if (callable.getReturnType() != void.class) {
                    activity._callJsCallback(context, context.callbackId, result);
                }
            } catch (Exception e) {
                // Unknown names, args that are not a JSON array, a missing argument and exceptions
                // thrown by the plugin method all end here, and the page receives nothing.
                activity.recordException(new RuntimeException("call " + plugin + "." + method + " " + args, e));
            }
        });
    }

    /**
     * Example: getItem with callbackId 2 returning "3" sends
     * {"plugin":"LocalStoragePlugin","method":"getItem","callbackId":2,"data":"3"} to the page's
     * callback.
     */
    public void _callJsCallback(JsCallContext context, int callbackId, Object data) {
        try {
            JSONObject answer = new JSONObject()
                    .put("plugin", context.plugin)
                    .put("method", context.method)
                    .put("callbackId", callbackId)
                    .put("data", JSONObject.wrap(data));
            activity.postJavascript("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().callback(" + answer + "); }");
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }
}
