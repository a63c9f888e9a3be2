/*
 * Paints each stroke into an offscreen ARGB bitmap as its points arrive, and onDraw only copies
 * that bitmap over white, or over nothing in marker mode. The bitmap is rebuilt in onSizeChanged,
 * and redraw replays every step in drawingData through the same drawSegment used while drawing.
 * onTouchEvent builds currentStep, and finishStep moves it into drawingData and logs it to the
 * recorder; clear and state restore reset or replace that data and repaint.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.util.List;

/**
 * Free-hand drawing with one finger or stylus, using the current Brush: a pen paints, an eraser
 * clears what is under it. Every finished stroke goes into the DrawingData and the
 * DrawingRecorder. In marker mode the view is transparent, for drawing over other content;
 * otherwise it has a white board behind the strokes.
 */
public class DrawingView extends View {

    /**
     * Shared by every segment and reset per segment in drawSegment; the round cap and join make
     * line segments meet smoothly and a lone point show as a dot.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Brush brush;
    private DrawingData drawingData;
    private DrawingRecorder drawingRecorder;
    private Uri imageUri;
    private boolean markeMode;
    private boolean layerMode;
    private DrawingStep currentStep;
    /**
     * The bitmap starts transparent, so eraser strokes clear pixels to let the white board or the
     * content behind show through.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default is 4 dp in red, e.g. 8 px on a density-2 screen.
        brush = new Brush(4 * getResources().getDisplayMetrics().density, Color.RED);
        drawingData = new DrawingData();
        drawingRecorder = new DrawingRecorder(drawingData);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The brush new strokes use; changes to it apply from the next stroke.
     */
    public Brush getBrush() {
        return brush;
    }

    /**
     * Null is ignored, so a brush is always set.
     */
    public void setBrush(Brush brush) {
        if (brush != null) {
            this.brush = brush;
        }
    }

    public void setMarkeMode(boolean markeMode) {
        this.markeMode = markeMode;
        invalidate();
    }

    /**
     * Removes every stroke; the recorder logs a Clear.
     */
    public void clear() {
        // The stroke in progress is dropped with the rest.
        currentStep = null;
        drawingData.getSteps().clear();
        drawingRecorder.clear();
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new bitmap starts empty, so after any resize all strokes are painted again from
            // drawingData.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            redraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each DOWN starts a new step with the current brush; an unfinished earlier step
                // is discarded.
                currentStep = new DrawingStep(brush);
                addPoint(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStep != null) {
                    // Points batched since the last event are added first, in time order, so fast
                    // strokes keep their shape.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addPoint(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (currentStep != null) {
                    addPoint(x, y);
                    finishStep();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // An unfinished stroke is dropped: repaint without it.
                currentStep = null;
                // The dropped stroke's segments are already in the bitmap, so only a full repaint
                // removes them.
                redraw();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Adds a point unless it is within the dither distance of the last one, and paints the new
     * segment.
     */
    private void addPoint(float x, float y) {
        List<DrawingPoint> points = currentStep.getDrawingPath().getPoints();
        DrawingPoint last = points.isEmpty() ? null : points.get(points.size() - 1);
        // A point is skipped only when it is within the dither size on both axes; the first point
        // of a step is always kept.
        if (last != null && Math.abs(x - last.x) < Helper.POINT_DITHER_SIZE && Math.abs(y - last.y) < Helper.POINT_DITHER_SIZE) {
            return;
        }
        points.add(new DrawingPoint(x, y, System.currentTimeMillis()));
        // Before the first layout there is no canvas: the point is still stored and onSizeChanged
        // paints it.
        if (bitmapCanvas != null) {
            // Only the newest segment is painted, not the whole stroke.
            drawSegment(bitmapCanvas, currentStep, points.size() - 1);
            invalidate();
        }
    }

    private void finishStep() {
        DrawingStep step = currentStep;
        currentStep = null;
        drawingData.getSteps().add(step);
        // Eraser strokes are logged as erase, all others as draw.
        if (step.getBrush().isEraser()) {
            drawingRecorder.erase(step);
        } else {
            drawingRecorder.draw(step);
        }
    }

    private void redraw() {
        if (bitmap == null) {
            return;
        }
        // Steps are replayed in order, since an eraser step clears only what was painted before
        // it.
        bitmap.eraseColor(Color.TRANSPARENT);
        for (DrawingStep step : drawingData.getSteps()) {
            for (int i = 0; i < step.getDrawingPath().getPoints().size(); i++) {
                drawSegment(bitmapCanvas, step, i);
            }
        }
        invalidate();
    }

    /**
     * Paints the segment ending at point index (a dot for the first point).
     */
    private void drawSegment(Canvas canvas, DrawingStep step, int index) {
        Brush b = step.getBrush();
        paint.setStrokeWidth(b.getSize());
        paint.setColor(b.getColor());
        // CLEAR turns covered pixels transparent, so the brush colour does not matter for an
        // eraser.
        paint.setXfermode(b.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint p = points.get(index);
        // For index 0 from is the point itself, which draws a dot.
        DrawingPoint from = index > 0 ? points.get(index - 1) : p;
        if (from == p) {
            canvas.drawPoint(p.x, p.y, paint);
        } else {
            canvas.drawLine(from.x, from.y, p.x, p.y, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!markeMode) {
            canvas.drawColor(Color.WHITE);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the recorder, data, brush, image Uri and both mode flags with the base state.
        return new DrawingSavedState(super.onSaveInstanceState(), drawingRecorder, drawingData, brush, imageUri, markeMode, layerMode);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States of another type go to View unchanged.
        if (!(state instanceof DrawingSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        DrawingSavedState saved = (DrawingSavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        drawingData = saved.getDrawingData();
        // Without a saved recorder a new one is built on the restored data.
        drawingRecorder = saved.getDrawingRecorder() != null ? saved.getDrawingRecorder() : new DrawingRecorder(drawingData);
        if (saved.getBrush() != null) {
            brush = saved.getBrush();
        }
        imageUri = saved.getImageUri();
        markeMode = saved.isMarkeMode();
        layerMode = saved.isLayerMode();
        // If the view has no size yet, bitmap is null and onSizeChanged does the repaint later.
        redraw();
    }
}
