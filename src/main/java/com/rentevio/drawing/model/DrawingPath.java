package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one stroke, in drawing order.
 */
public class DrawingPath implements Parcelable {

    public final static Parcelable.Creator<DrawingPath> CREATOR = new Parcelable.Creator<DrawingPath>() {
        @Override
        public DrawingPath createFromParcel(Parcel source) {
            DrawingPath path = new DrawingPath();
            for (int i = 0, n = source.readInt(); i < n; i++) {
                path.points.add(new DrawingPoint(source.readFloat(), source.readFloat(), source.readLong()));
            }
            return path;
        }

        @Override
        public DrawingPath[] newArray(int size) {
            return new DrawingPath[size];
        }
    };

    private final List<DrawingPoint> points = new ArrayList<>();

    public List<DrawingPoint> getPoints() {
        return points;
    }

    public void add(DrawingPoint point) {
        points.add(point);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points.size());
        for (DrawingPoint point : points) {
            dest.writeFloat(point.x);
            dest.writeFloat(point.y);
            dest.writeLong(point.moment);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
