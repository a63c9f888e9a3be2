/*
 * Shows an inflated layout as a non-focusable overlay window in the top-left corner and toggles
 * the activated state of its anim child on the main looper. start adds the window and posts this
 * runnable. run flips the state and reschedules itself, and stop removes the window and cancels
 * pending callbacks. The showing flag keeps the view from being added or removed twice, and
 * clearing it ends the loop.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Miracast悬浮窗动画。
 */
public final class MiracastAnim implements Runnable {
    private final WindowManager.LayoutParams params;// 悬浮窗参数
    private final View view;
    private final View anim;
    private Handler handler;
    private boolean showing;

    public MiracastAnim(Context context) {
        params = new WindowManager.LayoutParams();
        // From API 26 (O) overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes no focus, so key input keeps going to the window underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the window manager becomes its parent once added.
        view = inflater.inflate(R.layout.rentevio__view_miracast_anim, null);
        anim = view.findViewById(R.id.anim);
    }

    public void start() {
        if (!showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                if (wm != null) {
                    // If addView throws, showing stays false and no handler is created, so stop
                    // does nothing and a later start can try again.
                    wm.addView(view, params);
                    showing = true;
                    handler = new Handler(Looper.getMainLooper());
                    // The first run happens right away on the main thread and flips the state.
                    handler.post(this);
                }
            } catch (Exception ignored) {
                // 悬浮窗添加失败时不显示动画。
            }
        }
    }

    public void stop() {
        if (showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
            // This drops the queued run; run also checks showing first, so it never touches the
            // handler after it is nulled.
            handler.removeCallbacks(this);
            handler = null;
        }
    }

    @Override
    public void run() {
        if (showing) {
            // Starting inactive, the first run activates and waits 1000 ms, then the next
            // deactivates and waits 2000 ms, so one full cycle takes 3 s.
            anim.setActivated(!anim.isActivated());
            if (anim.isActivated()) {
                handler.postDelayed(this, 1000);
            } else {
                handler.postDelayed(this, 2000);
            }
        }
    }
}
