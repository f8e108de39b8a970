/*
 * Gives the page a persistent key-value store in a private SQLite database, with one row per key,
 * so values outlive the activity. Calls arrive on the main thread through the bridge. destroy
 * closes the database and must be the last call.
 */
package com.telsaro.base.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONException;

public class LocalStoragePlugin extends AndroidWebViewPlugin {
    private final SQLiteDatabase database;

    public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        database = activity.openOrCreateDatabase("localStorage.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS keeps the data from earlier runs.
        database.execSQL("CREATE TABLE IF NOT EXISTS storage (key TEXT PRIMARY KEY, value TEXT)");
    }

    public String getItem(JsCallContext context) throws JSONException {
        // The key is bound as a parameter; a missing key returns null, which the page receives as
        // JSON null.
        try (Cursor cursor = database.rawQuery("SELECT value FROM storage WHERE key = ?", new String[]{context.args.getString(0)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void setItem(JsCallContext context) throws JSONException {
        // The key is the primary key, so setting coins to 10 and then to 25 leaves one row holding
        // 25.
        database.execSQL("INSERT OR REPLACE INTO storage (key, value) VALUES (?, ?)", new Object[]{context.args.getString(0), context.args.getString(1)});
    }

    public void removeItem(JsCallContext context) throws JSONException {
        // Removing a key that is not there changes nothing.
        database.execSQL("DELETE FROM storage WHERE key = ?", new Object[]{context.args.getString(0)});
    }

    public void destroy() {
        database.close();
    }
}
