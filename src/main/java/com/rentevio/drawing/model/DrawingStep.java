package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.brush.Brush;

/**
 * One stroke: the brush it was drawn with (a copy, so later brush changes don't alter it) and
 * its points.
 */
public class DrawingStep implements Parcelable {

    public final static Parcelable.Creator<DrawingStep> CREATOR = new Parcelable.Creator<DrawingStep>() {
        @Override
        public DrawingStep createFromParcel(Parcel source) {
            Brush brush = source.readParcelable(Brush.class.getClassLoader());
            DrawingPath path = source.readParcelable(DrawingPath.class.getClassLoader());
            return new DrawingStep(brush, path);
        }

        @Override
        public DrawingStep[] newArray(int size) {
            return new DrawingStep[size];
        }
    };

    private final Brush brush;
    private final DrawingPath drawingPath;

    public DrawingStep(Brush brush) {
        this(brush.copy(), new DrawingPath());
    }

    private DrawingStep(Brush brush, DrawingPath drawingPath) {
        this.brush = brush;
        this.drawingPath = drawingPath;
    }

    public Brush getBrush() {
        return brush;
    }

    public DrawingPath getDrawingPath() {
        return drawingPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(brush, flags);
        dest.writeParcelable(drawingPath, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
