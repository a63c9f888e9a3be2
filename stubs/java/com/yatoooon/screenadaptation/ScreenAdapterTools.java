// Stand-in for com.yatoooon.screenadaptation.ScreenAdapterTools (a screen-adaptation library,
// not served by any registry). Plain stand-in written from this project's callers: it scales
// nothing, so views keep the sizes their layouts give them.
package com.yatoooon.screenadaptation;

import android.content.Context;
import android.view.View;

public final class ScreenAdapterTools {

    private static ScreenAdapterTools sInstance;

    private ScreenAdapterTools() {
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new ScreenAdapterTools();
        }
    }

    public static synchronized ScreenAdapterTools getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenAdapterTools();
        }
        return sInstance;
    }

    /**
     * Nothing to recompute: no scale is kept.
     */
    public void reset(Context context) {
    }

    /**
     * Leaves the view tree as it is.
     */
    public void loadView(View view) {
    }
}
