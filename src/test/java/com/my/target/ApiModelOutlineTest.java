/*
 * Runs each statically imported overload once under Robolectric and checks the effect it can see.
 * In some cases the returned objects must carry the values that were passed in. In others an
 * object, or null, must come back unchanged, or a field or flag must be set on a view or a popup.
 * Two calls with no arguments must simply not throw.
 */
package com.my.target;

import static com.my.target.d6$$ExternalSyntheticApiModelOutline0.m;
import static com.my.target.d6$$ExternalSyntheticApiModelOutline0.m$1;
import static org.junit.Assert.*;

import android.graphics.BlendMode;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import com.unity3d.services.ads.video.VideoPlayerView;
import com.yandex.div.core.util.SafePopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {
    @Test
    public void eachOverloadDoesItsFrameworkCall() {
        // The returned object must report the same color and mode that were given.
        assertEquals(0xFF336699, m(0xFF336699, BlendMode.MULTIPLY).getColor());
        assertEquals(BlendMode.MULTIPLY, m(0xFF336699, BlendMode.MULTIPLY).getMode());
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
        // Expects a builder whose built request keeps the original focus gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, m(request).build().getFocusGain());
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, m(AccessibilityEvent.TYPE_VIEW_CLICKED).getEventType());

        // Empty callbacks are enough, because only the object's identity is checked.
        WebViewRenderProcessClient client = new WebViewRenderProcessClient() {
            public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess process) {}
            public void onRenderProcessResponsive(WebView view, WebViewRenderProcess process) {}
        };
        assertSame(client, m((Object) client));
        // null must come back as null rather than throwing.
        assertNull(m((Object) null));

        VideoPlayerView video = new VideoPlayerView(RuntimeEnvironment.getApplication());
        m(video, AudioManager.AUDIOFOCUS_NONE);
        // The result is read from the private field by reflection.
        assertEquals(AudioManager.AUDIOFOCUS_NONE, (int) ReflectionHelpers.getField(video, "mAudioFocusType"));
        SafePopupWindow popup = new SafePopupWindow(RuntimeEnvironment.getApplication());
        m(popup, false);
        // false must leave the popup not touch-modal.
        assertFalse(popup.isTouchModal());
        // These pass as long as they do not throw.
        m();
        m$1();
    }
}
