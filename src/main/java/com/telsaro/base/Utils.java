/*
 * Returns the file URI of index.html in the app's external files directory, or null when that file
 * does not exist.
 */
package com.telsaro.base;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class Utils {

    public static String getExternalIndexHtml(Context context) {
        File indexHtml = new File(context.getExternalFilesDir(null), "index.html");
        return indexHtml.exists() ? Uri.fromFile(indexHtml).toString() : null;
    }
}
