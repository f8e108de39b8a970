/*
 * Static helpers, all overloads of one short name that differ only in their parameters, each
 * wrapping a single platform or library call: building a color filter, an audio-focus builder or
 * an accessibility event, casting to a render-process client, or forwarding a setter.
 */
package com.my.target;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.media.AudioFocusRequest;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebViewRenderProcessClient;

import com.unity3d.services.ads.video.VideoPlayerView;
import com.yandex.div.core.util.SafePopupWindow;

public final class d6$$ExternalSyntheticApiModelOutline0 {
    public static BlendModeColorFilter m(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }

    /**
     * The builder starts from the given request's settings, so callers can change some fields and
     * keep the rest.
     */
    public static AudioFocusRequest.Builder m(AudioFocusRequest request) {
        return new AudioFocusRequest.Builder(request);
    }

    public static AccessibilityEvent m(int eventType) {
        return new AccessibilityEvent(eventType);
    }

    public static WebViewRenderProcessClient m(Object client) {
        // A non-null object of another type makes this cast throw ClassCastException, while null
        // passes through as null.
        return (WebViewRenderProcessClient) client;
    }

    public static void m() {
    }

    public static void m(VideoPlayerView view, int focusGain) {
        view.setAudioFocusRequest(focusGain);
    }

    public static void m(SafePopupWindow window, boolean touchModal) {
        window.setTouchModal(touchModal);
    }

    public static void m$1() {
    }
}
