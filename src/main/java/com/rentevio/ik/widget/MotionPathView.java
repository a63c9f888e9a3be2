package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Local preview of the strokes drawn on the PC: each stroke (down, moveTo..., up) is drawn with the
 * colour, width and alpha set before its down, and is removed a moment after its up, once the PC's
 * picture shows it.
 */
public class MotionPathView extends View {
    private static final long KEEP_TIME = 1000;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;
        float lastX;
        float lastY;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke current;

    public MotionPathView(Context context) {
        this(context, null);
    }

    public MotionPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MotionPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Sets the colour of the next stroke, its alpha included.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Alpha (0-255) of the next stroke, unlike View.setAlpha(float).
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void down(float x, float y) {
        current = new Stroke(new Paint(paint));
        current.path.moveTo(x, y);
        current.lastX = x;
        current.lastY = y;
        strokes.add(current);
        invalidate();
    }

    public void moveTo(float x, float y) {
        if (current == null) {
            return;
        }
        current.path.quadTo(current.lastX, current.lastY, (x + current.lastX) / 2, (y + current.lastY) / 2);
        current.lastX = x;
        current.lastY = y;
        invalidate();
    }

    public void up(float x, float y) {
        if (current == null) {
            return;
        }
        current.path.lineTo(x, y);
        final Stroke stroke = current;
        current = null;
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                strokes.remove(stroke);
                invalidate();
            }
        }, KEEP_TIME);
    }

    /**
     * Drops every stroke; the caller invalidates.
     */
    public void clear() {
        strokes.clear();
        current = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }
}
