/*
 * One recorder log entry: an action, the step it concerns, which may be null, and a logging time.
 * writeToParcel writes ordinal, moment and step, and CREATOR reads them back in that same order.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;

import java.util.List;

/**
 * One entry of the DrawingRecorder log.
 */
class History implements Parcelable {

    enum Action {Draw, Erase, Undo, Redo, Clear}

    public final static Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        @Override
        public History createFromParcel(Parcel source) {
            // The action is stored by ordinal, so reordering Action changes how stored entries
            // read back; an unknown ordinal throws.
            Action action = Action.values()[source.readInt()];
            long moment = source.readLong();
            DrawingStep step = source.readParcelable(DrawingStep.class.getClassLoader());
            return new History(action, step, moment);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    final Action action;
    final DrawingStep step;
    private final long moment;

    /**
     * Stamped with the current time at creation.
     */
    History(Action action, DrawingStep step) {
        this(action, step, System.currentTimeMillis());
    }

    private History(Action action, DrawingStep step, long moment) {
        this.action = action;
        this.step = step;
        this.moment = moment;
    }

    /**
     * When the entry happened: a stroke's first point, else the moment it was logged.
     */
    long getMoment() {
        // Example: a stroke whose first point is at 1000 ms, logged at 1500 ms, reports 1000.
        if (step != null) {
            List<DrawingPoint> points = step.getDrawingPath().getPoints();
            if (!points.isEmpty()) {
                return points.get(0).moment;
            }
        }
        return moment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action.ordinal());
        dest.writeLong(moment);
        dest.writeParcelable(step, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
