package com.my.target;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.media.AudioFocusRequest;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebViewRenderProcessClient;

import com.unity3d.services.ads.video.VideoPlayerView;
import com.yandex.div.core.util.SafePopupWindow;

/**
 * Every helper is named m, so the argument types alone decide which overload runs.
 */
public final class d6$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int is the packed ARGB color that the filter combines with the given blend mode.
     */
    public static BlendModeColorFilter m(int i, BlendMode mode) {
        return new BlendModeColorFilter(i, mode);
    }

    public static AudioFocusRequest.Builder m(AudioFocusRequest request) {
        return new AudioFocusRequest.Builder(request);
    }

    public static AccessibilityEvent m(int i) {
        return new AccessibilityEvent(i);
    }

    public static WebViewRenderProcessClient m(Object obj) {
        // A null argument returns null, and any other type throws ClassCastException.
        return (WebViewRenderProcessClient) obj;
    }

    public static void m() {
    }

    public static void m(VideoPlayerView view, int i) {
        view.setAudioFocusRequest(i);
    }

    public static void m(SafePopupWindow window, boolean z) {
        window.setTouchModal(z);
    }

    public static void m$1() {
    }
}
