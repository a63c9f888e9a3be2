/*
 * Mutable stroke settings whose setters return the brush, so calls chain. It parcels as size,
 * colour and an int eraser flag, and CREATOR reads those back in the same order.
 */
package com.rentevio.drawing.brush;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stroke settings: width in pixels, colour, and whether the stroke erases instead of painting.
 */
public class Brush implements Parcelable {

    public final static Parcelable.Creator<Brush> CREATOR = new Parcelable.Creator<Brush>() {
        @Override
        public Brush createFromParcel(Parcel source) {
            // The eraser flag is an int, 1 for true and anything else false.
            return new Brush(source.readFloat(), source.readInt(), source.readInt() == 1);
        }

        @Override
        public Brush[] newArray(int size) {
            return new Brush[size];
        }
    };

    private float size;
    private int color;
    private boolean eraser;

    public Brush(float size, int color) {
        this(size, color, false);
    }

    private Brush(float size, int color, boolean eraser) {
        this.size = size;
        this.color = color;
        this.eraser = eraser;
    }

    public float getSize() {
        return size;
    }

    /**
     * Takes whole pixels; fractional sizes come only from the constructor or a parcel.
     */
    public Brush setSize(int size) {
        this.size = size;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Brush setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isEraser() {
        return eraser;
    }

    /**
     * An eraser brush makes DrawingView clear pixels and log the step as erase.
     */
    public Brush setIsEraser(boolean eraser) {
        this.eraser = eraser;
        return this;
    }

    /**
     * A new object with the same three values, so later setter calls on one do not change the
     * other.
     */
    public Brush copy() {
        return new Brush(size, color, eraser);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(size);
        dest.writeInt(color);
        dest.writeInt(eraser ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
