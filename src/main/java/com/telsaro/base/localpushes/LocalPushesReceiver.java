/*
 * Posts the notification for an alarm scheduled by LocalPushesPlugin, taking its title and text
 * from the intent extras and using the push id as the notification id. The tap action relaunches
 * the app's launch activity with the same id extra, which LocalPushesPlugin.onNewIntent then
 * passes to the page.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telsaro.base.ApiHelper;

public class LocalPushesReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_pushes";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Channels are required from O on; creating the channel again on every receive leaves
            // an existing channel in place and only refreshes its name.
            manager.createNotificationChannel(ApiHelper.createNotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The fallback 0 is used only if the alarm intent lacks the id.
        int id = intent.getIntExtra(LocalPushesPlugin.EXTRA_ID, 0);
        // The id goes back on the launch intent so the activity can tell the page which push was
        // tapped.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra(LocalPushesPlugin.EXTRA_ID, id);
        builder.setContentTitle(intent.getStringExtra(LocalPushesPlugin.EXTRA_TITLE))
                .setContentText(intent.getStringExtra(LocalPushesPlugin.EXTRA_TEXT))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }
}
