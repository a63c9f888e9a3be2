package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What is on the canvas: the strokes since the last clear, and when the drawing was created.
 */
public class DrawingData implements Parcelable {

    public final static Parcelable.Creator<DrawingData> CREATOR = new Parcelable.Creator<DrawingData>() {
        @Override
        public DrawingData createFromParcel(Parcel source) {
            DrawingData data = new DrawingData(source.readLong());
            source.readTypedList(data.steps, DrawingStep.CREATOR);
            return data;
        }

        @Override
        public DrawingData[] newArray(int size) {
            return new DrawingData[size];
        }
    };

    private final long createMoment;
    private final List<DrawingStep> steps = new ArrayList<>();

    public DrawingData() {
        this(System.currentTimeMillis());
    }

    private DrawingData(long createMoment) {
        this.createMoment = createMoment;
    }

    public long getCreateMoment() {
        return createMoment;
    }

    public List<DrawingStep> getSteps() {
        return steps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createMoment);
        dest.writeTypedList(steps);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
