/*
 * Keeps the activity's root content view exactly as tall as the window's visible display frame, so
 * the layout shrinks when part of the window is covered (for example by the soft keyboard), and
 * passes each new frame to the registered listeners. The global layout listener is attached in
 * onResume and detached in onPause, so frames are tracked only while the activity is resumed.
 * onDestroy drops the view and the listeners, so no other method may be called after it.
 */
package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public class SoftInputAssist {
    private final ArrayList<OnDisplayFrameUpdateListener> listeners = new ArrayList<>();
    /**
     * Last frame that was applied; it starts empty, so the first non-empty frame always counts as
     * a change.
     */
    private final Rect displayFrame = new Rect();
    /**
     * Kept in a field so onResume and onPause pass the same instance; a fresh method reference
     * would not match, and the listener would never be removed.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onGlobalLayout;

    private View rootView;

    public SoftInputAssist(Activity activity) {
        // Must be built after the content view is set, because the root is the first child of the
        // content frame.
        rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public void addListener(OnDisplayFrameUpdateListener listener) {
        listeners.add(listener);
    }

    public void onResume() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void onPause() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void onDestroy() {
        rootView = null;
        listeners.clear();
    }

    private void onGlobalLayout() {
        // A new Rect for each pass, so listeners may keep the one they receive without it changing
        // under them.
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        // The early return also stops the requestLayout below from triggering an endless chain of
        // layout passes with the same frame.
        if (frame.equals(displayFrame)) {
            return;
        }
        displayFrame.set(frame);
        // Example: if the frame drops from 1920 to 1100 pixels, the root's height is set to 1100
        // and the next layout pass uses it.
        rootView.getLayoutParams().height = frame.height();
        rootView.requestLayout();
        for (OnDisplayFrameUpdateListener listener : listeners) {
            listener.onDisplayFrameUpdate(frame);
        }
    }
}
