/*
 * Shows a floating, non-touchable window with text and an optional icon above other apps. The
 * constructor sets the layout parameters and inflates the view once; setText can change the
 * content before or after show. show and dismiss add or remove that one view through the window
 * manager and keep the showing flag, so repeated calls don't add or remove it twice. If addView
 * throws, show logs the error and leaves showing false, so a later show tries again.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

final class MyToast {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView textView;
    private ImageView imageView;
    private final View view;
    private final WindowManager.LayoutParams params;
    private boolean showing;

    MyToast(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;

        params = new WindowManager.LayoutParams();
        // API 26 and above use TYPE_APPLICATION_OVERLAY for app-drawn overlays; older releases
        // start from TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Below API 23 the type is replaced again with TYPE_TOAST, giving three ranges: below 23
        // toast, 23 to 25 phone, 26 and above overlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        // Fixed width of 320dp converted to pixels, e.g. density 2.0 gives 640 px; the height
        // follows the content.
        params.width = Math.round(320 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes neither touches nor focus, so input passes to whatever lies beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.windowAnimations = android.R.style.Animation_Toast;

        // Inflated with no parent, so the window's size and position come only from params when
        // show adds it.
        view = LayoutInflater.from(context).inflate(R.layout.view_toast_window, null);
        textView = (TextView) view.findViewById(R.id.content);
        imageView = (ImageView) view.findViewById(R.id.icon);
    }

    void show() {
        if (!showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.addView(view, params);
                    showing = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void setText(@NonNull String text) {
        setText(text, 0);
    }

    /**
     * An imageResId of 0 means no icon: the icon is set to GONE so it takes no space in the
     * layout.
     */
    void setText(@NonNull String text, int imageResId) {
        textView.setText(text);
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * showing is cleared even when the window manager can't be obtained, so the next show tries to
     * add the view again.
     */
    void dismiss() {
        if (showing) {
            final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
        }
    }

}
