/*
 * Hosts a full-screen WebView that loads a local or external index page and bridges it to native
 * plugins. onCreate applies the subclass config, installs a crash handler, builds the WebView,
 * registers plugins through the AndroidNative bridge, then loads the page. Lifecycle callbacks
 * forward to the WebView, audio and keyboard helpers, and push pause or resume scripts into the
 * page at staggered delays. The paused flag is shared state: it decides whether delayed scripts
 * fire and whether postJavascriptActive runs a script now or queues it until onResume.
 */
package com.telsaro.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.AndroidPlatformPlugin;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.ConsolePlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseAppActivity extends AppCompatActivity {
    /**
     * Static, so an external index set in onCreate stays in effect for later instances in the same
     * process; it is also compared in shouldOverrideUrlLoading to treat navigation to it as a
     * reload.
     */
    private static String INDEX_HTML = "file:///android_asset/index.html";

    private static final String TAG = "BaseAppActivity";

    /**
     * Capacity of consoleMessages; once it holds more than this, the oldest entries are dropped.
     */
    private static final int CONSOLE_MESSAGES_LIMIT = 15;

    /**
     * Set in onCreate and returned by getInstance, so it always points at the most recently
     * created activity.
     */
    private static BaseAppActivity instance;

    private Handler mainLoopHandler;
    protected WebView webView;

    private SoftInputAssist softInputAssist;

    private LocalStoragePlugin localStorage;

    private AndroidPlatformPlugin androidPlatform;
    private LocalPushesPlugin localPushes;

    private AndroidNativePlugin nativePlugin;

    private ConsolePlugin consolePlugin;

    private AudioPlugin audio;

    /**
     * Written on pause and resume, read later by delayed runnables and through isPaused; volatile
     * so readers on other threads see the latest value.
     */
    private volatile boolean paused = false;

    /**
     * Log text of the last URL handed to another app; the crash handler appends it to its message
     * and then clears it.
     */
    private String lastShouldOverrideUrlLoading = null;
    /**
     * Restored as the default handler in onDestroy.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

    /**
     * Scripts held back by postJavascriptActive while paused, run in insertion order on the next
     * onResume.
     */
    private ArrayList<String> postJSActiveQueue = new ArrayList<>();

    private final ConcurrentLinkedQueue<String> consoleMessages = new ConcurrentLinkedQueue<>();

    /**
     * Empty until setIdfa is called.
     */
    private String idfa = "";

    protected IAppConfig appConfig;

    /**
     * Called once in onCreate; the returned config supplies the theme and the content layout.
     */
    public abstract IAppConfig getAppConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Set before anything else so plugins created below can reach the activity through
        // getInstance.
        instance = this;

        appConfig = getAppConfig();

        // The theme is applied before super.onCreate so it takes effect for the window being
        // created.
        setTheme(appConfig.getAppTheme());

        findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);

        super.onCreate(savedInstanceState);
        setContentView(appConfig.getContentView());

        // Installed before the WebView is built so crashes during setup are recorded with the
        // chained handler.
        initExceptionHandler();
        mainLoopHandler = new Handler(Looper.getMainLooper());

        hideSystemUI();

        initWebView();

        // When WebView creation failed, the missing-WebView dialog is already up; plugins,
        // keyboard assist and page loading are skipped, and later lifecycle methods check for
        // null.
        if (webView == null) {
            return;
        }

        softInputAssist = new SoftInputAssist(this);

        initPlugins();

        // When an external index is available it replaces INDEX_HTML and the cache mode switches
        // to prefer cached resources over the network.
        String externalIndexHtml = Utils.getExternalIndexHtml(this);
        if (externalIndexHtml != null) {
            INDEX_HTML = externalIndexHtml;
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Log.d(TAG, "indexHtml " + INDEX_HTML);
        }

        webView.loadUrl(INDEX_HTML);
    }

    /**
     * Building a WebView throws when the system WebView package cannot be loaded; Throwable is
     * caught so errors as well as exceptions lead to the install dialog instead of a crash.
     */
    private void initWebView() {
        try {
            webView = new WebView(this);
        } catch (Throwable e) {
            Log.e(TAG, "initWebView error", e);
            showMissingWebViewDialog();
            return;
        }

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.WHITE);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Keeps a short history of page console output: a 1500-character message is cut to its
        // first 1000 characters plus "...", and adding a 16th entry polls the oldest so at most 15
        // remain.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String consoleMsg = cm.message();
                if (consoleMsg.length() > 1000) {
                    consoleMsg = consoleMsg.substring(0, 1000) + "...";
                }

                consoleMessages.add(consoleMsg);
                while (consoleMessages.size() > CONSOLE_MESSAGES_LIMIT) {
                    consoleMessages.poll();
                }

                return super.onConsoleMessage(cm);
            }
        });
        // Every navigation returns true, so the WebView never follows a link itself. URLs
        // containing both "publish/html5" and "?source=", or equal to INDEX_HTML, are reloaded in
        // place; the former also switch caching to cache-else-network. Any other URL goes to
        // another app through ACTION_VIEW.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String developmentHint = "publish/html5";
                final String reloadHint = "?source=";
                final String url = request.getUrl().toString();
                final String logUrl = "shouldOverrideUrlLoading " + url + " " + new Date();
                Log.d(TAG, logUrl);
                final boolean developmentServer = url.contains(developmentHint) && url.contains(reloadHint);
                if (developmentServer) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                if (INDEX_HTML.equals(url) || developmentServer) {
                    Log.d(TAG, "location.reload " + url);
                    webView.loadUrl(url);
                    return true;
                }

                // Remembered before startActivity so a crash right after leaving for another app
                // carries the URL and time in its message.
                lastShouldOverrideUrlLoading = logUrl;
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(browserIntent);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, logUrl, e);
                    recordException(new RuntimeException(logUrl, e));
                    return true;
                }
            }
        });

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // The WebView is added to the first child of the content frame, so the layout from
        // getContentView must have a ViewGroup as its root, or the cast fails.
        ViewGroup contentView = findViewById(android.R.id.content);
        ViewGroup contentParent = (ViewGroup) contentView.getChildAt(0);
        contentParent.addView(webView);
    }

    /**
     * nativePlugin must exist before any makePluginCallable call, since registration goes through
     * nativePlugin.addPlugin; only AndroidNative is exposed as a JavaScript interface and the
     * others are reached through it by name. An override that does not call this first leaves
     * nativePlugin null.
     */
    protected void initPlugins() {
        localStorage = new LocalStoragePlugin(webView, this);

        localPushes = new LocalPushesPlugin(webView, this);

        androidPlatform = new AndroidPlatformPlugin(webView, this);
        nativePlugin = new AndroidNativePlugin(webView, this);
        consolePlugin = new ConsolePlugin(webView, this);

        webView.addJavascriptInterface(nativePlugin, "AndroidNative");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Audio is created only on API N and above; isAudioPluginAvailable reports whether it
            // exists.
            audio = new AudioPlugin(webView, this);
            makePluginCallable("AudioPlugin", audio);
        }

        makePluginCallable("AndroidNative", nativePlugin);
        makePluginCallable("LocalStoragePlugin", localStorage);
        makePluginCallable("AndroidPlatformPlugin", androidPlatform);
        makePluginCallable("LocalPushesPlugin", localPushes);
        makePluginCallable("ConsolePlugin", consolePlugin);
    }

    /**
     * Delegates to the bridge, which delivers data to the page callback registered under
     * callbackId.
     */
    public void _callJsCallback(JsCallContext context, int callbackId, Object data) {
        nativePlugin._callJsCallback(context, callbackId, data);
    }

    public void makePluginCallable(String name, AndroidWebViewPlugin androidWebViewPlugin) {
        nativePlugin.addPlugin(name, androidWebViewPlugin);
    }

    /**
     * Only logs here; public so subclasses can send exceptions elsewhere, and every recorded
     * failure in this class passes through it.
     */
    public void recordException(Throwable exception) {
        Log.e(TAG, "recordException", exception);
    }

    /**
     * Chains to the handler that was installed before, so existing crash handling still runs; with
     * none, the process exits with status 1 after recording.
     */
    private void initExceptionHandler() {
        final Thread.UncaughtExceptionHandler handler = previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                String throwableMessage = "uncaughtException";
                if (lastShouldOverrideUrlLoading != null) {
                    throwableMessage += lastShouldOverrideUrlLoading;
                    lastShouldOverrideUrlLoading = null;
                }
                recordException(new RuntimeException(throwableMessage, e));
                if (handler != null) {
                    handler.uncaughtException(thread, e);
                } else {
                    System.exit(1);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Local storage is torn down before the WebView it was built with.
        if (localStorage != null) {
            localStorage.destroy();
            localStorage = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onDestroy();
            audio = null;
        }

        if (softInputAssist != null) {
            softInputAssist.onDestroy();
        }
        // Puts back the handler saved in initExceptionHandler so a destroyed activity is no longer
        // referenced by the crash path.
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        if (webView != null) {
            webView.onPause();
        }

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onPause();
        }

        super.onPause();

        // Set after the WebView and audio are paused so the delayed pause scripts posted next see
        // it as true.
        paused = true;

        gamePause();

        if (softInputAssist != null) {
            softInputAssist.onPause();
        }
    }

    /**
     * Posts the page pause call at 1, 2, 3, 5 and 10 seconds; each checks paused when it runs, so
     * resuming at 2.5 seconds makes the 3, 5 and 10 second calls do nothing.
     */
    private void gamePause() {
        if (webView == null) {
            return;
        }

        for (int time : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        postJavascript("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().pause(); }");
                    }
                }
            }, time * 1000);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onStart();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onStop();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        // Cleared before gameResume so its delayed resume and resize scripts are allowed to run.
        paused = false;

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onResume();
        }

        gameResume();

        if (softInputAssist != null) {
            softInputAssist.onResume();
        }

        // Flushes scripts queued while paused, then replaces the list instead of clearing it.
        for (String js: postJSActiveQueue) {
            postJavascript(js);
        }

        postJSActiveQueue = new ArrayList<>();
    }

    /**
     * Mirrors gamePause with resume calls at 1, 2, 3, 5 and 10 seconds, and also triggers the
     * page's cc view resize handler each second for five seconds, each call skipped if paused
     * again by then.
     */
    private void gameResume() {
        if (webView == null) {
            return;
        }

        for (int time : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().resume(); }");
                    }
                }
            }, time * 1000);
        }

        for (int time : Arrays.asList(1, 2, 3, 4, 5)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("typeof cc !== 'undefined' && cc.view && cc.view._resizeEvent();");
                    }
                }
            }, time * 1000);
        }
    }

    /**
     * Runs the script now when active; while paused it is queued and runs on the next onResume.
     */
    public void postJavascriptActive(String script) {
        if (!paused) {
            postJavascript(script);
        } else {
            postJSActiveQueue.add(script);
        }
    }

    /**
     * Runs the script on the WebView's thread and discards its result; the second null check
     * covers a WebView destroyed between posting and running.
     */
    public void postJavascript(final String script) {
        if (webView == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * Does not call super, so back never closes the activity by itself; the page receives a back
     * key event and decides what to do.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        postJavascript("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Relies on mainLoopHandler, which exists only after onCreate has run.
     */
    public void runOnMainThread(Runnable r) {
        mainLoopHandler.post(r);
    }

    public static BaseAppActivity getInstance() {
        return instance;
    }

    /**
     * Returns null when the asset is missing or cannot be opened as a file descriptor, such as a
     * compressed asset.
     */
    public AssetFileDescriptor openAssetFile(String path) {
        try {
            return getAssets().openFd(path);
        } catch (IOException e) {
            Log.e(TAG, "open asset file error - " + path, e);
        }
        return null;
    }

    /**
     * Returns the live queue rather than a snapshot, so callers see later messages and removals.
     */
    public ConcurrentLinkedQueue<String> getLastConsoleMessages() {
        return consoleMessages;
    }

    /**
     * Returns the value of the named manifest meta-data entry, or "" when the entry is absent or
     * the package lookup fails.
     */
    public String getMetaData(String name) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            recordException(e);
            Log.e(TAG, "getMetaData " + name + " error", e);
        }
        return "";
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, which maps to "".
     */
    public String getStringResourceByName(String name) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            return "";
        }

        return getString(resId);
    }

    /**
     * Forwards new launch intents to the push plugin, for example when a notification reopens the
     * running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (localPushes != null) {
            localPushes.onNewIntent(intent);
        }
    }

    public boolean isAudioPluginAvailable() {
        return audio != null;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    /**
     * Below API R the legacy immersive flags hide the status and navigation bars; from R on,
     * content extends into the cutout area, stops fitting system windows, and the bars are hidden
     * but can be swiped in briefly. The listener calls this again whenever system UI visibility
     * changes, so bars that reappear are hidden once more.
     */
    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            ApiHelper.setLayoutInDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attributes);
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        decorView.setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUI());
    }

    /**
     * Registers a listener with the keyboard helper, which exists only when the WebView was
     * created.
     */
    public void addDisplayFrameListener(OnDisplayFrameUpdateListener listener) {
        softInputAssist.addListener(listener);
    }

    /**
     * Forwarded to the push plugin, which handles the permission requests it made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode - " + requestCode + ", permissions - " + Arrays.toString(permissions) + ", grantResults - " + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (localPushes != null) {
            localPushes.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; both buttons finish the activity,
     * and Install first opens the WebView store listing.
     */
    private void showMissingWebViewDialog() {
        new AlertDialog.Builder(this).setTitle("WebView not available").setMessage("The system WebView component is missing or not installed. Please install it to continue using this app.").setCancelable(false).setPositiveButton("Install", (dialog, which) -> {
            promptInstallWebView();
            finish();
        }).setNegativeButton("Exit", (dialog, which) -> finish()).show();
    }

    /**
     * Tries the store app first by restricting the intent to its package; if no such app exists it
     * falls back to the store web page, and if nothing handles that either, nothing happens.
     */
    private void promptInstallWebView() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
            } catch (ActivityNotFoundException ignored) {}
        }
    }
}
