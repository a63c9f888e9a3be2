package com.rentevio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.Device;

import java.io.File;

/**
 * Display and bitmap helpers for the capture classes; the work is done in common.utils.
 */
final class Utils {

    private Utils() {
    }

    static Point getDisplayRealSize(Context context) {
        return Device.getDisplayRealSize(context);
    }

    /**
     * The bitmap scaled (filtered) to width x height; null when there is no memory for it.
     */
    static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format, int quality) {
        return BitmapUtil.saveBitmap(bitmap, dir, name, format, quality);
    }

    static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        return BitmapUtil.rotateBitmapByDegree(bitmap, degree);
    }
}
