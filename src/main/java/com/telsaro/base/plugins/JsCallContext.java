/*
 * One page call: the plugin and method names, the JSON argument array, and the id the answer must
 * carry back to the page.
 */
package com.telsaro.base.plugins;

import org.json.JSONArray;

public class JsCallContext {
    public final String plugin;
    public final String method;
    public final JSONArray args;
    public final int callbackId;

    public JsCallContext(String plugin, String method, JSONArray args, int callbackId) {
        this.plugin = plugin;
        this.method = method;
        this.args = args;
        this.callbackId = callbackId;
    }
}
