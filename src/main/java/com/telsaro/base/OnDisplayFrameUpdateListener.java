/*
 * Receives the window's visible display frame each time SoftInputAssist sees it change.
 */
package com.telsaro.base;

import android.graphics.Rect;

public interface OnDisplayFrameUpdateListener {
    void onDisplayFrameUpdate(Rect frame);
}
