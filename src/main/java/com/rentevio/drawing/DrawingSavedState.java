/*
 * Carries the drawing view's state across save and restore: the recorder log, drawing data,
 * current brush, an image Uri and two mode flags, on top of the superclass state. writeToParcel
 * and the Parcel constructor must use one shared field order, which differs from the order the
 * fields are declared in.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;

class DrawingSavedState extends View.BaseSavedState {

    public final static Parcelable.Creator<DrawingSavedState> CREATOR = new Parcelable.Creator<DrawingSavedState>() {

        @Override
        public DrawingSavedState createFromParcel(Parcel source) {
            return new DrawingSavedState(source);
        }

        @Override
        public DrawingSavedState[] newArray(int size) {
            return new DrawingSavedState[size];
        }
    };

    private boolean layerMode;
    private boolean markeMode;
    private DrawingData drawingData;
    private Uri imageUri;
    private Brush brush;
    private DrawingRecorder drawingRecorder;

    /**
     * Only drawingData and brush are marked non-null; writeToParcel calls brush.getClass(), so it
     * needs a brush.
     */
    DrawingSavedState(Parcelable superState, DrawingRecorder drawingRecorder, @NonNull DrawingData drawingData,
                      @NonNull Brush brush, Uri imageUri, boolean markeMode, boolean layerMode) {
        super(superState);
        this.drawingRecorder = drawingRecorder;
        this.drawingData = drawingData;
        this.brush = brush;
        this.imageUri = imageUri;
        this.markeMode = markeMode;
        this.layerMode = layerMode;
    }

    DrawingRecorder getDrawingRecorder() {
        return drawingRecorder;
    }

    DrawingData getDrawingData() {
        return drawingData;
    }

    Brush getBrush() {
        return brush;
    }

    Uri getImageUri() {
        return imageUri;
    }

    boolean isLayerMode() {
        return layerMode;
    }

    boolean isMarkeMode() {
        return markeMode;
    }

    private DrawingSavedState(Parcel in) {
        super(in);
        // The flags travel as 1 or 0 ints and are read back in the order they were written.
        layerMode = in.readInt() == 1;
        markeMode = in.readInt() == 1;
        drawingData = in.readParcelable(DrawingData.class.getClassLoader());
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        try {
            // Reads the brush's class name first, so that the concrete brush class's loader
            // rebuilds it. If that class is not found, brush stays null and the error is only
            // printed.
            brush = in.readParcelable(Class.forName(in.readString()).getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        drawingRecorder = in.readParcelable(DrawingRecorder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(layerMode ? 1 : 0);
        out.writeInt(markeMode ? 1 : 0);
        out.writeParcelable(drawingData, flags);
        out.writeParcelable(imageUri, flags);
        // Writes the runtime class name just before the brush, which the Parcel constructor relies
        // on to pick the class loader.
        out.writeString(brush.getClass().getName());
        out.writeParcelable(brush, flags);
        out.writeParcelable(drawingRecorder, flags);
    }
}
