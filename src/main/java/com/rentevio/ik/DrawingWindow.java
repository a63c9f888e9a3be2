/*
 * Shows a full-screen overlay window with a drawing surface in marking mode, plus pen and eraser
 * tools whose sizes and pen color persist in shared preferences. show inflates the view, builds a
 * pen brush from the stored settings and an eraser brush copied from it, then adds the view
 * through WindowManager. hide removes it, dismisses any open popup and calls the dismiss listener.
 * Tapping the active tool button opens a popup with a size slider, plus color presets for the pen.
 * Changes made there update both the preferences and the live brush.
 */
package com.rentevio.ik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;

public final class DrawingWindow {
    /** 笔刷尺寸键名v1 */
    private static final String KEY_BRUSH_SIZE = "brush_size_v1";
    /** 笔刷颜色键名v1 */
    private static final String KEY_BRUSH_COLOR = "brush_color_v1";
    /** 橡皮尺寸键名 */
    private static final String KEY_ERASER_SIZE = "eraser_size";

    /**
     * Shared by every instance and loaded in the static block, which reads Config.getApp(), so the
     * app context must be available before this class is first used.
     */
    static SharedPreferences pref;
    /**
     * Preset pen colors, index-aligned with penIcons: colors[i] uses penIcons[i] and becomes the
     * tag of the i-th preset view in the palette.
     */
    static int[] colors = new int[4];
    private static int[] penIcons;

    //region 初始化
    static {
        Context app = Config.getApp();
        pref = app.getSharedPreferences("drawing_window", Context.MODE_PRIVATE);

        colors[0] = app.getResources().getColor(R.color.gw_brush_preset_1);
        colors[1] = app.getResources().getColor(R.color.gw_brush_preset_2);
        colors[2] = app.getResources().getColor(R.color.gw_brush_preset_3);
        colors[3] = app.getResources().getColor(R.color.gw_brush_preset_4);

        penIcons = new int[4];
        penIcons[0] = R.drawable.brush_icon_pen_1;
        penIcons[1] = R.drawable.brush_icon_pen_2;
        penIcons[2] = R.drawable.brush_icon_pen_3;
        penIcons[3] = R.drawable.brush_icon_pen_4;
    }
    //endregion

    static int findPenIconByColor(int color) {
        // A color that matches no preset falls back to the first pen icon.
        for (int i = 0; i < colors.length; ++i) {
            if (color == colors[i]) {
                return penIcons[i];
            }
        }
        return R.drawable.brush_icon_pen_1;
    }

    private final Context context;
    private final WindowManager.LayoutParams params;
    private PopupWindow.OnDismissListener listener;
    private View view;
    private DrawingView drawingView;
    private PopupWindow paletteWindow;
    private PopupWindow eraserWindow;
    private ImageView paletteButton;
    private View eraser;
    private boolean showing;
    private Brush penBrush;
    private Brush eraserBrush;

    // region 获取配置
    private int getBrushColorIndex() {
        // Index of the stored color among the presets, or 0 when it matches none, which marks the
        // first preset as active in the palette.
        int color = getBrushColor();
        for (int i = 0; i < colors.length; ++i) {
            if (color == colors[i]) {
                return i;
            }
        }
        return 0;
    }

    private int getBrushSize() {
        // Sizes are stored in pixels; the default comes from a dimension resource, so it is
        // already converted to pixels for this device.
        int defValue = context.getResources().getDimensionPixelSize(R.dimen.rentevio__brush_default_size);
        return pref.getInt(KEY_BRUSH_SIZE, defValue);
    }

    private void setBrushSize(int size) {
        // commit writes synchronously on the calling thread.
        pref.edit().putInt(KEY_BRUSH_SIZE, size).commit();
    }

    private int getBrushColor() {
        int defValue = context.getResources().getColor(R.color.gw_brush_preset_1);
        return pref.getInt(KEY_BRUSH_COLOR, defValue);
    }

    private void setBrushColor(int color) {
        pref.edit().putInt(KEY_BRUSH_COLOR, color).commit();
    }

    private int getEraserSize() {
        int defValue = context.getResources().getDimensionPixelSize(R.dimen.rentevio__eraser_default_size);
        return pref.getInt(KEY_ERASER_SIZE, defValue);
    }

    private void setEraserSize(int size) {
        pref.edit().putInt(KEY_ERASER_SIZE, size).commit();
    }
    // endregion

    public DrawingWindow(Context ctx) {
        context = ctx;

        params = new WindowManager.LayoutParams();
        // From O on the overlay uses TYPE_APPLICATION_OVERLAY and below O TYPE_SYSTEM_ALERT. The
        // later check overrides this with TYPE_TOAST below M, so by version the type is TOAST,
        // then SYSTEM_ALERT, then APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1f;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Covers the whole screen, and the overlay does not take key focus.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Does nothing while already showing, so the first listener is kept. showing becomes true only
     * after addView through a WindowManager; without one the view is built but never displayed.
     */
    public void show(PopupWindow.OnDismissListener listener) {
        if (!showing) {
            this.listener = listener;

            view = LayoutInflater.from(context).inflate(R.layout.rentevio__view_drawing, null);

            // 关闭按钮
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });

            // 清空按钮
            view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawingView != null) {
                        drawingView.clear();
                    }
                }
            });

            drawingView = view.findViewById(R.id.drawingView);
            drawingView.setMarkeMode(true);

            // 调色板
            paletteButton = view.findViewById(R.id.palette);
            paletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the pen button while it is already active opens the palette;
                    // otherwise the tap switches the active tool to the pen.
                    if (v.isActivated()) {
                        showPalette(v);
                    } else {
                        paletteButton.setActivated(true);
                        eraser.setActivated(false);
                        drawingView.setBrush(penBrush);
                    }
                }
            });

            // 橡皮擦
            eraser = view.findViewById(R.id.eraser);
            eraser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isActivated()) {
                        // The eraser popup is anchored to the palette button, not to the eraser
                        // view itself.
                        showEraser(paletteButton);
                    } else {
                        paletteButton.setActivated(false);
                        eraser.setActivated(true);
                        drawingView.setBrush(eraserBrush);
                    }
                }
            });

            // 笔刷
            Brush brush = drawingView.getBrush();
            // The drawing view's own brush becomes the pen, loaded with the stored size and color.
            // The eraser is a copy of it with the stored eraser size and eraser mode, so it
            // inherits the pen's other settings as they were at show time.
            brush.setSize(getBrushSize());
            brush.setColor(getBrushColor());

            penBrush = brush;
            eraserBrush = brush.copy().setSize(getEraserSize()).setIsEraser(true);

            // The pen starts as the active tool, with the icon matching its color.
            paletteButton.setActivated(true);
            paletteButton.setImageResource(findPenIconByColor(penBrush.getColor()));
            eraser.setActivated(false);

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.addView(view, params);
                showing = true;
            }
        }
    }

    public void hide() {
        if (showing) {
            // Cleared first so that a repeated call does nothing.
            showing = false;

            // Open popups are dismissed before the overlay view is removed.
            hidePalette();
            hideEraser();

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(view);
            }

            if (listener != null) {
                listener.onDismiss();
            }

            // With drawingView null, popup callbacks that still run afterwards only persist
            // settings, because each checks drawingView before touching a brush.
            view = null;
            drawingView = null;
            listener = null;
        }
    }

    private void hidePalette() {
        if (paletteWindow != null) {
            paletteWindow.dismiss();
            paletteWindow = null;
        }
    }

    @SuppressLint("InflateParams")
    private void showPalette(final View anchor) {
        hidePalette(); // a popup still shown goes before its new one
        // Slider units are density-independent pixels: stored pixel sizes are divided by density,
        // so 20 px at density 2 shows as 10.
        final float density = anchor.getResources().getDisplayMetrics().density;

        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        final View contentView = inflater.inflate(R.layout.rentevio__view_brush_config, null);

        // 尺寸文本框
        TextView sizeText = contentView.findViewById(R.id.sizeText);
        // The label shows the slider maximum, 24, not the current size.
        sizeText.setText(String.valueOf(24));

        // 尺寸滑动条
        SeekBar seekBar = contentView.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        seekBar.setProgress(Math.round(getBrushSize() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sizes below 2 are raised to 2 on release, and the slider is moved to match. The
                // stored size is progress times density, so progress 1 at density 2 becomes 2 and
                // stores 4 px.
                int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);

                setBrushSize(Math.round(progress * density));
                if (drawingView != null) {
                    penBrush.setSize(getBrushSize());
                    drawingView.setBrush(penBrush);
                }
            }
        });

        // 颜色预设
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a preset closes the palette and stores the color from the view tag.
                // While the overlay is showing, it also applies the color to the pen and swaps the
                // button icon.
                hidePalette();
                int color = (int) v.getTag();

                setBrushColor(color);

                if (drawingView != null) {
                    penBrush.setColor(color);
                    drawingView.setBrush(penBrush);

                    int drawableId = findPenIconByColor(penBrush.getColor());
                    paletteButton.setImageResource(drawableId);
                }
            }
        };
        ViewGroup container = contentView.findViewById(R.id.presetLayout);
        int childCount = container.getChildCount();
        int idx = getBrushColorIndex();
        // Child i gets colors[i] as its tag and is activated when i equals the stored color index;
        // the preset layout must hold no more than four children.
        for (int i = 0; i < childCount; ++i) {
            View child = container.getChildAt(i);
            child.setOnClickListener(listener);
            child.setActivated(i == idx);
            child.setTag(colors[i]);
        }

        // The popup size is fixed in dp: at density 2 it is 448 by 296 px, and the offsets passed
        // to showAtLocation are -12 and -296.
        int w = Math.round(224 * density);
        int h = Math.round(148 * density);
        paletteWindow = new PopupWindow(contentView, w, h);
        paletteWindow.clearFullscreenFlag();
        // 设置为系统窗口
        paletteWindow.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Same version rule as the overlay: below M, TYPE_TOAST replaces the type just set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            paletteWindow.setWindowType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        paletteWindow.setBackgroundResource(R.drawable.bg__xxx_1);

        int offset = Math.round(6 * density);

        paletteWindow.showAtLocation(anchor, -offset, -h);
    }

    private void hideEraser() {
        if (eraserWindow != null) {
            eraserWindow.dismiss();
            eraserWindow = null;
        }
    }

    @SuppressLint("InflateParams")
    private void showEraser(final View anchor) {
        hideEraser();
        final float density = anchor.getResources().getDisplayMetrics().density;

        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        final View contentView = inflater.inflate(R.layout.rentevio__view_brush_config, null);

        // 隐藏颜色预设
        ViewGroup container = contentView.findViewById(R.id.presetLayout);
        // The eraser popup reuses the brush config layout with the color presets hidden.
        container.setVisibility(View.GONE);

        // 尺寸文本框
        TextView sizeText = contentView.findViewById(R.id.sizeText);
        // Again the label shows the slider maximum, 100, rather than the current size.
        sizeText.setText(String.valueOf(100));

        // 尺寸滑动条
        SeekBar seekBar = contentView.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(getEraserSize() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same clamp to 2 and the same dp-to-pixel conversion as the pen slider, applied
                // to the stored eraser size and the eraser brush.
                int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);

                setEraserSize(Math.round(progress * density));
                if (drawingView != null) {
                    eraserBrush.setSize(getEraserSize());
                    drawingView.setBrush(eraserBrush);
                }
            }
        });

        // Shorter than the palette because the preset row is hidden: at density 2 this is 448 by
        // 180 px.
        int w = Math.round(224 * density);
        int h = Math.round(90 * density);
        eraserWindow = new PopupWindow(contentView, w, h);
        eraserWindow.clearFullscreenFlag();
        // 设置为系统窗口
        eraserWindow.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            eraserWindow.setWindowType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        eraserWindow.setBackgroundResource(R.drawable.bg__xxx_1);

        int offset = Math.round(6 * density);

        eraserWindow.showAtLocation(anchor, -offset, -h);
    }
}
