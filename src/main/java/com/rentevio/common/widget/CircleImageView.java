/*
 * Draws the ImageView's content clipped to the largest circle centred in the view, shrunk by the
 * border width, then strokes a ring in the band left outside it. The two setters store the ring's
 * width and colour in borderPaint and invalidate, so the next onDraw uses them.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * ImageView drawn inside a circle, with an optional ring around it.
 */
public class CircleImageView extends ImageView {

    private final Path clip = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public CircleImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The ring stays transparent until setBorderColor is called, so a width alone only shrinks
        // the image circle.
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        borderPaint.setColor(borderColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 100x60 view gives cx 50, cy 30 and radius 30, so a width of 4 clips the image
        // to radius 26.
        float radius = Math.min(cx, cy);
        if (radius <= 0) {
            return;
        }
        // The image fills the circle inside the ring.
        clip.reset();
        clip.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
        // The clip is saved and restored around the image alone, so the ring drawn after it is not
        // clipped away.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            // A stroke of borderWidth centred half a width inside the edge covers exactly radius
            // minus the width up to radius, e.g. 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
