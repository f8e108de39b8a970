// Stand-in for a UI SDK's popup, which is served only as an AAR: a plain PopupWindow.
package com.yandex.div.core.util;

import android.content.Context;
import android.widget.PopupWindow;

public class SafePopupWindow extends PopupWindow {
    public SafePopupWindow(Context context) {
        super(context);
    }
}
