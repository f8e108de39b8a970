/*
 * Plays asset sounds for the page, with one MediaPlayer for each id the caller picks, and pauses
 * and resumes them with the activity. players holds every live player. pausedPlayers holds only
 * the players onPause stopped, so onResume restarts exactly those. Every removal goes through
 * release, which also drops the player from pausedPlayers, so a stopped sound is never restarted.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioPlugin extends AndroidWebViewPlugin {
    private final HashMap<String, MediaPlayer> players = new HashMap<>();
    private final ArrayList<MediaPlayer> pausedPlayers = new ArrayList<>();

    public AudioPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void play(JsCallContext context) throws JSONException, IOException {
        String id = context.args.getString(0);
        // Playing an id that is already in use releases its old player first, so each id has at
        // most one sound.
        release(players.remove(id));
        AssetFileDescriptor asset = activity.openAssetFile(context.args.getString(1));
        // With no asset the call ends quietly; the old sound under this id is already gone.
        if (asset == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        // Registered before setup, so if setDataSource or prepare throws, the player is still
        // tracked and later released.
        players.put(id, player);
        // The descriptor is closed once setDataSource returns, because the player no longer needs
        // it open.
        try (asset) {
            player.setDataSource(asset);
        }
        player.setLooping(context.args.getBoolean(2));
        player.prepare();
        player.start();
    }

    public void stop(JsCallContext context) throws JSONException {
        release(players.remove(context.args.getString(0)));
    }

    /**
     * Start and stop map to resume and pause, so either pair of lifecycle callbacks pauses and
     * restarts the sounds.
     */
    public void onStart() {
        onResume();
    }

    public void onResume() {
        for (MediaPlayer player : pausedPlayers) {
            player.start();
        }
        pausedPlayers.clear();
    }

    public void onPause() {
        for (MediaPlayer player : players.values()) {
            // A second onPause in a row adds nothing, because players it already paused are not
            // playing.
            if (player.isPlaying()) {
                player.pause();
                pausedPlayers.add(player);
            }
        }
    }

    public void onStop() {
        onPause();
    }

    public void onDestroy() {
        // Releases every player, paused or not; both collections are cleared, so no released
        // player can be restarted.
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        pausedPlayers.clear();
    }

    private void release(MediaPlayer player) {
        if (player != null) {
            pausedPlayers.remove(player);
            player.release();
        }
    }
}
