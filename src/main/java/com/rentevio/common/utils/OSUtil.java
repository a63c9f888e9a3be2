package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

/**
 * System UI helpers.
 */
public final class OSUtil {

    private OSUtil() {
    }

    /**
     * Closes the notification shade, e.g. after a notification action was tapped. Uses the status
     * bar service where the platform allows it, else the close-system-dialogs broadcast.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            Method collapse = service.getClass().getMethod("collapsePanels");
            collapse.invoke(service);
        } catch (Exception e) {
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception ignored) {
                // Refused on newer platforms; the shade then stays open.
            }
        }
    }
}
