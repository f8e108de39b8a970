/*
 * Static wrappers that build a NotificationChannel and set a window's display cutout mode;
 * BaseAppActivity.hideSystemUI calls the cutout setter on API R and above, and noOp does nothing.
 */
package com.telsaro.base;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class ApiHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noOp() {}

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
