/*
 * Robolectric tests that drive the whole AppActivity: launch and page loading, links, lifecycle,
 * back key, display frame, crash handling, and each page plugin through the AndroidNative bridge.
 * Each call goes through the bridge's call with a rising callbackId; the main looper is then idled
 * and the last evaluated script is read as the answer. The field initializers give every test a
 * fresh resumed activity, and activities built later are reached through
 * BaseAppActivity.getInstance.
 */
package com.telsaro.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;

import com.telsaro.base.plugins.AndroidNativePlugin;

import org.cocos2dx.wordsoup.AppActivity;
import org.cocos2dx.wordsoup.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * setup runs create, start, resume and makes the activity visible, so every test starts from a
     * resumed activity.
     */
    private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
    private final AppActivity activity = controller.get();
    private final ShadowWebView web = shadowOf(activity.webView);
    /**
     * The same view SoftInputAssist resizes: the first child of the content frame.
     */
    private final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    private static String lastJavascript() {
        // Idling runs the work the bridge posted to the main thread before the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading through getInstance lets tests that build a second activity see that activity's
        // WebView.
        return shadowOf(BaseAppActivity.getInstance().webView).getLastEvaluatedJavascript();
    }

    private static long recordedExceptions() {
        // Relies on each recorded exception writing one such log line; the count covers the whole
        // test so far.
        return ShadowLog.getLogsForTag("BaseAppActivity").stream().filter(log -> log.msg.equals("recordException")).count();
    }

    /**
     * Runs main-looper tasks that fall due within the given seconds, one at a time, and records
     * the last script after each, so delayed scripts are caught without running later tasks.
     */
    private String scriptsWithin(int seconds) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + seconds * 1000L;
        List<String> scripts = new ArrayList<>();
        // A time of 0 means no task is queued; for example, with uptime 100 and one second, tasks
        // due up to 1100 ms are run.
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; ) {
            looper.runOneTask();
            scripts.add(web.getLastEvaluatedJavascript());
        }
        return scripts.toString();
    }

    @Test
    public void launchLoadsIndexInWebViewWithBridge() throws Exception {
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertSame(activity.webView, root.getChildAt(0));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled() && activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(web.getJavascriptInterface("AndroidNative") instanceof AndroidNativePlugin);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());

        // An index.html in external files must win on the next launch, which matches
        // Utils.getExternalIndexHtml.
        File external = new File(activity.getExternalFilesDir(null), "index.html");
        Files.writeString(external.toPath(), "<html></html>");
        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(Uri.fromFile(external).toString(), shadowOf(next.webView).getLastLoadedUrl());
    }

    private boolean openLink(String url) {
        // A proxy answers every method with the Uri, so only getUrl may be called on the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
    }

    @Test
    public void linksReloadIndexOrDevelopmentServerAndOpenOthersOutside() {
        String index = web.getLastLoadedUrl();
        String development = "http://localhost:8000/publish/html5/index.html?source=1";
        assertTrue(openLink(development));
        assertEquals(development, web.getLastLoadedUrl());
        assertTrue(openLink(index));
        assertEquals(index, web.getLastLoadedUrl());
        assertTrue(openLink("https://example.com/help"));
        assertEquals(index, web.getLastLoadedUrl());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        // checkActivities makes startActivity throw when no activity resolves the intent, which
        // causes the recorded exception.
        shadowOf(activity.getApplication()).checkActivities(true);
        // true means the link was consumed, even though opening it failed.
        assertTrue(openLink("nosuchapp:open"));
        assertEquals(1, recordedExceptions());
    }

    @Test
    public void pauseQueuesActiveScriptsUntilResume() {
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        activity.postJavascriptActive("game.onActive()");
        // Gathering for one second also catches scripts posted with a delay.
        String scripts = scriptsWithin(1);
        assertTrue(scripts.contains("connector.platform.getPlugin().pause()"));
        assertFalse(scripts.contains("game.onActive()"));

        controller.resume();
        scripts = scriptsWithin(1);
        assertTrue(scripts.contains("game.onActive()"));
        assertTrue(scripts.contains("connector.platform.getPlugin().resume()"));
    }

    @Test
    public void backKeyGoesToPage() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(lastJavascript().contains("cc.KEY.back"));
    }

    @Test
    public void displayFrameChangeReachesListeners() {
        List<Rect> frames = new ArrayList<>();
        activity.addDisplayFrameListener(frames::add);
        // A 300-pixel display changes the visible frame, so the next layout pass must resize the
        // root and notify the listener once.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(300, frames.get(0).height());
        assertEquals(300, root.getLayoutParams().height);

        // After pause the layout listener is detached, so the new 500-pixel height must reach no
        // one and the list keeps one frame.
        controller.pause();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(500);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, frames.size());
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Robolectric.buildActivity(AppActivity.class).setup();
        Throwable crash = new IllegalStateException();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restored before the asserts, so a failing assert leaves no test handler behind.
        Thread.setDefaultUncaughtExceptionHandler(original);
        assertEquals(1, recordedExceptions());
        assertEquals(List.of(crash), handedOn);
    }
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    /**
     * Incremented before each call, so a test's first call uses id 1.
     */
    private int callbackId;
    private ShadowAlarmManager.ScheduledAlarm alarm;

    private String call(String plugin, String method, String args) {
        // Returns the last script evaluated in the whole test, or null if none was; when this call
        // sends no answer, as void methods do, the script may belong to an earlier call.
        AndroidNativePlugin page = (AndroidNativePlugin) shadowOf(BaseAppActivity.getInstance().webView).getJavascriptInterface("AndroidNative");
        page.call(plugin, method, args, ++callbackId);
        return lastJavascript();
    }

    private Object answer(String plugin, String method, String args) throws JSONException {
        String script = call(plugin, method, args);
        // 9 is the length of "callback(", so the substring is the JSON object up to the final
        // ");".
        JSONObject answer = new JSONObject(script.substring(script.indexOf("callback(") + 9, script.lastIndexOf(");")));
        // Makes sure the answer belongs to this call and is not a stale script.
        assertEquals(callbackId, answer.getInt("callbackId"));
        return answer.get("data");
    }

    @Test
    public void pageCallReachesPluginAndAnswersItsCallback() {
        // setItem is void, so no script exists yet and the result is null; getItem then answers
        // with callbackId 2.
        assertNull(call("LocalStoragePlugin", "setItem", "[\"level\", \"3\"]"));
        assertEquals("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().callback("
                + "{\"plugin\":\"LocalStoragePlugin\",\"method\":\"getItem\",\"callbackId\":2,\"data\":\"3\"}); }",
                call("LocalStoragePlugin", "getItem", "[\"level\"]"));
    }

    @Test
    public void badCallsAreRecordedAndAppGoesOn() throws JSONException {
        // Unknown plugin, unknown method, args that are not an array, and a missing argument must
        // each be recorded without a crash.
        call("NoSuchPlugin", "getItem", "[\"level\"]");
        call("LocalStoragePlugin", "noSuchMethod", "[]");
        call("LocalStoragePlugin", "getItem", "{level}");
        // None of the four answered, so no script exists and call returns null.
        assertNull(call("LocalStoragePlugin", "getItem", "[]"));
        assertEquals(4, recordedExceptions());
        // The bridge still works afterwards; with no id set, an empty string is expected.
        assertEquals("", answer("AndroidPlatformPlugin", "getIdfa", "[]"));
    }

    @Test
    public void pageReadsLastFifteenConsoleMessagesCut() throws JSONException {
        // Sends 16 messages, 0 to 15, where message i is i followed by i*80 x's.
        for (int i = 0; i <= 15; i++) {
            web.getWebChromeClient().onConsoleMessage(new ConsoleMessage(i + "x".repeat(i * 80), "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        }
        JSONArray messages = (JSONArray) answer("ConsolePlugin", "getLastConsoleMessages", "[]");
        assertEquals(15, messages.length());
        // Message 0 is dropped, so the first one kept is "1" plus 80 x's.
        assertEquals("1" + "x".repeat(80), messages.get(0));
        // Message 15 is 1202 characters long; the expected cut keeps the first 1000 ("15" plus 998
        // x's) and appends "...".
        assertEquals("15" + "x".repeat(998) + "...", messages.get(14));
    }

    @Test
    public void pageReadsPlatformValues() throws JSONException {
        activity.setIdfa("ad-id");
        assertEquals("release", answer("AndroidPlatformPlugin", "getMetaData", "[\"build_type\"]"));
        assertEquals("Word Soup", answer("AndroidPlatformPlugin", "getStringResourceByName", "[\"app_name\"]"));
        assertEquals("", answer("AndroidPlatformPlugin", "getStringResourceByName", "[\"no_such_string\"]"));
        assertEquals("ad-id", answer("AndroidPlatformPlugin", "getIdfa", "[]"));
        assertEquals(true, answer("AndroidPlatformPlugin", "isAudioPluginAvailable", "[]"));
    }

    @Test
    public void localStorageKeepsValuesAcrossActivities() throws JSONException {
        // Coins is overwritten from 10 to 25, and hint is set and then removed.
        call("LocalStoragePlugin", "setItem", "[\"coins\", \"10\"]");
        call("LocalStoragePlugin", "setItem", "[\"coins\", \"25\"]");
        call("LocalStoragePlugin", "setItem", "[\"hint\", \"on\"]");
        call("LocalStoragePlugin", "removeItem", "[\"hint\"]");
        assertEquals("25", answer("LocalStoragePlugin", "getItem", "[\"coins\"]"));
        // A removed key answers with JSON null.
        assertEquals(JSONObject.NULL, answer("LocalStoragePlugin", "getItem", "[\"hint\"]"));

        // Full teardown, then a fresh activity; answer reaches it through getInstance and must
        // read the same database.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("25", answer("LocalStoragePlugin", "getItem", "[\"coins\"]"));
    }

    private Notification firePush(int id) {
        // Schedules a push due in 3600 seconds and fires its alarm at once.
        call("LocalPushesPlugin", "schedule", "[" + id + ", \"Title\", \"Text\", 3600]");
        alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // Idling lets the broadcast reach the receiver before the notification is looked up under
        // the push id.
        lastJavascript();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void scheduledPushBecomesAlarmThenNotification() {
        long start = System.currentTimeMillis();
        Notification notification = firePush(7);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger must be one hour ahead, start plus 3,600,000 ms, allowing up to a second for
        // the test run.
        assertTrue(Math.abs(alarm.triggerAtTime - (start + 3600_000)) < 1000);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id shows that the O-and-later branch ran.
        assertEquals("local_pushes", notification.getChannelId());
    }

    @Test
    public void cancelledPushLeavesNoAlarm() {
        call("LocalPushesPlugin", "schedule", "[3, \"t\", \"x\", 60]");
        // Cancelling the same id must leave nothing scheduled.
        call("LocalPushesPlugin", "cancel", "[3]");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tappedPushReachesPageAfterResumeOrStart() {
        // The saved intent of the tap PendingIntent carries push id 5.
        Intent tap = shadowOf(firePush(5).contentIntent).getSavedIntent();
        controller.pause().newIntent(tap);
        // Delivered while paused, the push must stay silent: no script has been evaluated at all.
        assertNull(lastJavascript());
        controller.resume();
        assertTrue(lastJavascript().contains("onLocalPush(5)"));

        // As a launch intent, the id must reach the page through the plugin's constructor.
        Robolectric.buildActivity(AppActivity.class, tap).setup();
        assertTrue(lastJavascript().contains("onLocalPush(5)"));
    }

    @Test
    public void permissionAnswerReachesPage() throws JSONException {
        ShadowApplication application = shadowOf(activity.getApplication());
        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Already granted, so the page gets true at once.
        assertEquals(true, answer("LocalPushesPlugin", "requestPermission", "[]"));

        application.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Still the first call's answer, because the second only asked the system.
        assertTrue(call("LocalPushesPlugin", "requestPermission", "[]").contains("\"callbackId\":1,"));
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A result with a different request code must be ignored and leave the call pending.
        activity.onRequestPermissionsResult(requestCode + 1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(lastJavascript().contains("\"callbackId\":1,"));
        // -1 is PERMISSION_DENIED, so the pending call 2 must be answered with false.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertTrue(lastJavascript().contains("\"callbackId\":2,\"data\":false"));
    }

    private List<MediaPlayer> playersCreated() throws Exception {
        // Registers tap.mp3 with the media shadow as 1000 ms long with no preparation delay, so
        // prepare succeeds; every player created afterwards is recorded in order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getAssets().openFd("tap.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private static boolean released(MediaPlayer player) {
        // END is the state a player enters on release.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void twoSoundsPlayAndOneStops() throws Exception {
        List<MediaPlayer> players = playersCreated();
        call("AudioPlugin", "play", "[\"music\", \"tap.mp3\", true]");
        call("AudioPlugin", "play", "[\"tap\", \"tap.mp3\", false]");
        call("AudioPlugin", "play", "[\"tap\", \"tap.mp3\", false]");
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertTrue(released(players.get(1)));

        call("AudioPlugin", "stop", "[\"music\"]");
        assertTrue(released(players.get(0)));
        assertTrue(players.get(2).isPlaying());
    }

    @Test
    public void leavingPausesSoundsAndComingBackPlaysThem() throws Exception {
        List<MediaPlayer> players = playersCreated();
        call("AudioPlugin", "play", "[\"music\", \"tap.mp3\", true]");
        call("AudioPlugin", "play", "[\"tap\", \"tap.mp3\", false]");
        controller.pause().stop();
        assertFalse(players.get(0).isPlaying());
        call("AudioPlugin", "stop", "[\"tap\"]");
        controller.restart().resume();
        assertTrue(players.get(0).isPlaying());
        assertTrue(released(players.get(1)));
    }

    @Test
    public void missingAssetPlaysNothing() throws Exception {
        List<MediaPlayer> players = playersCreated();
        call("AudioPlugin", "play", "[\"music\", \"missing.mp3\", true]");
        assertTrue(players.isEmpty());
        assertEquals(0, recordedExceptions());
        call("AudioPlugin", "play", "[\"music\", \"tap.mp3\", true]");
        assertTrue(players.get(0).isPlaying());
    }
}
