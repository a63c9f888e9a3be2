package com.rentevio.drawing.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

/**
 * Static helpers for dp/pixel conversion, colour strings and fitting a frame to a bitmap's aspect
 * ratio.
 */
public class Helper {
    // 最小笔触：1dp 对应的物理像素值
    public static final float POINT_DITHER_SIZE = Helper.convertDpToPixels(1);

    // android 规定一个 dp 规定为 160 dpi 像素
    /**
     * @param dp 转换前的 dp 值
     * @return 转换后的物理像素值
     */
    public static float convertDpToPixels(float dp) {
        // Uses the system Resources, so density comes from the default display rather than any
        // Context; at density 2.0, 1dp gives 2px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    // android 规定一个 dp 规定为 160 dpi 像素
    /**
     * @param px 转换前的物理像素值
     * @return 转换后的 dp 值
     */
    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * 把颜色转换为 aarrggbb 格式的字符串
     */
    public static String colorString(@ColorInt int color) {
        int a = Color.alpha(color), r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        String str = "#";
        // Values 0 to 15 give a single hex digit, so a leading zero keeps each channel at two;
        // alpha 10 gives "0a", and 0xFF00FF00 gives "#ff00ff00" in lowercase.
        if (a > 15) {
            str += Integer.toHexString(a);
        } else {
            str += "0" + Integer.toHexString(a);
        }
        if (r > 15) {
            str += Integer.toHexString(r);
        } else {
            str += "0" + Integer.toHexString(r);
        }
        if (g > 15) {
            str += Integer.toHexString(g);
        } else {
            str += "0" + Integer.toHexString(g);
        }
        if (b > 15) {
            str += Integer.toHexString(b);
        } else {
            str += "0" + Integer.toHexString(b);
        }
        return str;
    }

    /**
     * 把颜色字符串转换为颜色 int 值
     * @param colorStr 可以是 "#rgb" "#argb" "#rrggbb" "#aarrggbb" 格式的字符串
     * @throws IllegalArgumentException
     */
    public static @ColorInt int parseColor(String colorStr) {
        return Color.parseColor(colorStr);
    }

    // 按 bitmapRect 的宽高比把 frame 等比例缩小并居中
    public static RectF resizeFrame(RectF frame, RectF bitmapRect) {
        // Worked example: frame 400x300 (ratio 1.33) with a 100x100 bitmap (ratio 1) gives
        // 300x300, inset 50 on each side horizontally.
        float ar0 = frame.width() / frame.height();
        float ar1 = bitmapRect.width() / bitmapRect.height();

        float w1, h1;
        if (ar0 > ar1) {
            h1 = frame.height();
            w1 = frame.height() * ar1;
        } else {
            w1 = frame.width();
            h1 = frame.width() / ar1;
        }
        float dw = frame.width() - w1, dh = frame.height() - h1;
        // Only one of dw and dh can be positive, so the frame shrinks along one axis only.
        if (dw > 0 || dh > 0) {
            frame.inset(dw / 2, dh / 2);
        }
        // The same RectF that was passed in, modified in place.
        return frame;
    }
}
