/*
 * Page-callable plugin that schedules and cancels local notifications through AlarmManager and
 * asks for the notification permission. schedule arms an alarm whose broadcast reaches
 * LocalPushesReceiver, and that receiver posts the notification. Tapping the notification
 * relaunches the app with the push id, and onNewIntent forwards that id to the page; the
 * constructor also runs onNewIntent on the launch intent. requestPermission keeps its call context
 * until onRequestPermissionsResult answers it.
 */
package com.telsaro.base.localpushes;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import org.json.JSONException;

public class LocalPushesPlugin extends AndroidWebViewPlugin {
    /**
     * Extra keys shared with LocalPushesReceiver; the id extra also marks an activity intent as
     * coming from a tapped push.
     */
    static final String EXTRA_ID = "localPushId";
    static final String EXTRA_TITLE = "localPushTitle";
    static final String EXTRA_TEXT = "localPushText";

    private static final int PERMISSION_REQUEST_CODE = 4701;

    /**
     * Only one pending call is kept; a second request made before the result arrives replaces it,
     * and the first callback is never answered.
     */
    private JsCallContext permissionCall;

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        // Covers an activity that was started by tapping a push, where no later onNewIntent
        // happens.
        onNewIntent(activity.getIntent());
    }

    public void schedule(JsCallContext context) throws JSONException {
        int id = context.args.getInt(0);
        Intent intent = new Intent(activity, LocalPushesReceiver.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, context.args.getString(1))
                .putExtra(EXTRA_TEXT, context.args.getString(2));
        // The fourth argument is a delay in seconds; for example, 3600 sets the trigger to the
        // current wall-clock millis plus 3,600,000.
        long triggerAt = System.currentTimeMillis() + context.args.getLong(3) * 1000;
        // Scheduling the same id again replaces the earlier alarm: the PendingIntent matches, and
        // FLAG_UPDATE_CURRENT puts the new title and text into it.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, triggerAt, getBroadcast(id, intent));
    }

    public void cancel(JsCallContext context) throws JSONException {
        // Extras play no part in PendingIntent matching, so a bare intent to the receiver with the
        // same id as request code finds and cancels the scheduled alarm.
        getAlarmManager().cancel(getBroadcast(context.args.getInt(0), new Intent(activity, LocalPushesReceiver.class)));
    }

    public void requestPermission(JsCallContext context) {
        // Before TIRAMISU there is no runtime notification permission, so the page is answered
        // true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            activity._callJsCallback(context, context.callbackId, true);
            return;
        }
        permissionCall = context;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCall == null) {
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        activity._callJsCallback(permissionCall, permissionCall.callbackId, granted);
        permissionCall = null;
    }

    public void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            // The typeof guard makes the script a no-op when the page's connector has not loaded
            // yet.
            activity.postJavascriptActive("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().onLocalPush(" + id + "); }");
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getBroadcast(int id, Intent intent) {
        // Using the push id as request code keeps alarms with different ids apart.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
