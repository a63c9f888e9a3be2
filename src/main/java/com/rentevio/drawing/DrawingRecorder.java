/*
 * Records drawing actions (draws, erases, undos, redos and clears) as History entries, appended in
 * the order the methods are called, and turns that log into JSON track data. The log survives
 * state saving through Parcelable. saveTrack writes the whole log to a file and can squeeze out
 * idle time between entries. getCompactTrackData keeps only what follows the last clear, always
 * squeezes idle time, thins longer strokes and returns bytes. Both divide coordinates by width and
 * height and give times as offsets from a base moment.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

class DrawingRecorder implements Parcelable {

    /**
     * Rebuilds a recorder through the private Parcel constructor, so the read order there must
     * match writeToParcel.
     */
    public final static Parcelable.Creator<DrawingRecorder> CREATOR = new Parcelable.Creator<DrawingRecorder>() {

        @Override
        public DrawingRecorder createFromParcel(Parcel source) {
            return new DrawingRecorder(source);
        }

        @Override
        public DrawingRecorder[] newArray(int size) {
            return new DrawingRecorder[size];
        }
    };

    /**
     * Base moment taken from the drawing data's creation moment; saveTrack measures every pts from
     * it.
     */
    private final long startMoment;
    /**
     * Append-only log in call order; undo, redo and clear are stored as entries here, never
     * applied to earlier entries.
     */
    private final List<History> histories;

    DrawingRecorder(DrawingData drawingData) {
        startMoment = drawingData.getCreateMoment();
        histories = new ArrayList<>();
    }

    /**
     * Reads the moment, then an entry count, then that many History parcelables, which is the
     * order writeToParcel writes them.
     */
    private DrawingRecorder(Parcel in) {
        startMoment = in.readLong();
        histories = new ArrayList<>();
        for (int s = in.readInt(), i = 0; i < s; i++) {
            histories.add(in.readParcelable(History.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startMoment);
        dest.writeInt(histories.size());
        for (History history : histories) {
            dest.writeParcelable(history, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Draw and erase carry their step, while undo, redo and clear pass a null step, so their JSON
     * entries hold only action and pts.
     */
    void draw(DrawingStep drawingStep) {
        histories.add(new History(History.Action.Draw, drawingStep));
    }

    void erase(DrawingStep drawingStep) {
        histories.add(new History(History.Action.Erase, drawingStep));
    }

    void undo() {
        histories.add(new History(History.Action.Undo, null));
    }

    void redo() {
        histories.add(new History(History.Action.Redo, null));
    }

    void clear() {
        histories.add(new History(History.Action.Clear, null));
    }

    /**
     * 将画笔轨迹序列化保存
     *
     * @param file     保存的文件
     * @param width    画笔尺寸是画布大小的一倍数, {@param width}是画布的基础宽度
     * @param height   画笔尺寸是画布大小的一倍数, {@param height}是画布的基础高度
     * @return 是否成功
     */
    boolean saveTrack(File file, int width, int height, int backgroundColor, String contentImage, boolean compress) {
        // Writes only if the parent directory exists or can be created; otherwise returns false
        // and the file is untouched.
        File dir = file.getParentFile();
        if (dir.exists() || dir.mkdirs()) {
            Writer out = null;
            JsonWriter writer = null;
            // Running total of idle time: each entry adds the gap since the previous entry or its
            // last point ended. With compress on, every pts subtracts it, so the pauses vanish
            // while timing inside a stroke is kept.
            long compressTS = 0;
            try {
                out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                writer = new JsonWriter(out);
                writer.beginObject();
                writer.name("width").value(width);
                writer.name("height").value(height);
                writer.name("background").value(Helper.colorString(backgroundColor));
                writer.name("contentImage").value(contentImage);
                long lastEndMoment = startMoment;
                writer.name("steps");
                writer.beginArray();
                for (History history : histories) {
                    // Example: base 1000, a stroke at 1500 with points at 1500 and 1600, then an
                    // undo at 2000. compressTS becomes 500 and then 900, so the compressed pts are
                    // 0, 0, 100 for the stroke and 100 for the undo. Without compress they are
                    // 500, 500, 600 and 1000.
                    compressTS += (history.getMoment() - lastEndMoment);
                    writer.beginObject();
                    writer.name("action").value(history.action.name());
                    writer.name("pts").value(history.getMoment() - startMoment - (compress ? compressTS : 0));
                    lastEndMoment = history.getMoment();
                    if (history.step != null) {
                        Brush brush = history.step.getBrush();
                        // Size is divided by height, x by width and y by height, so the values are
                        // relative to the base dimensions passed in.
                        writer.name("size").value(brush.getSize() / height);
                        writer.name("color").value(Helper.colorString(brush.getColor()));
                        List<DrawingPoint> points = history.step.getDrawingPath().getPoints();
                        writer.name("points");
                        writer.beginArray();
                        for (DrawingPoint point : points) {
                            writer.beginObject();
                            writer.name("x").value(point.x / width);
                            writer.name("y").value(point.y / height);
                            writer.name("pts").value(point.moment - startMoment - (compress ? compressTS : 0));
                            writer.endObject();
                            // Moves the end marker to the stroke's last point, so the next gap is
                            // measured from where the stroke ended and not from where it began.
                            lastEndMoment = point.moment;
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                writer.endArray();
                // Uncompressed output gives the delay before the first entry; compressed output
                // already starts at 0, because compressTS absorbed that gap.
                long startPTS = 0;
                if (histories.size() > 0) {
                    History firstHistory = histories.get(0);
                    startPTS = firstHistory.getMoment() - startMoment;
                }
                writer.name("startPTS").value(compress ? 0 : startPTS);
                // The duration runs to the last entry or point written; an empty log gives 0.
                writer.name("duration").value(lastEndMoment - startMoment - (compress ? compressTS : 0));
                writer.endObject();
                writer.flush();
                // Returning here still runs the finally block, which closes both writers; an
                // IOException falls through to return false.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    byte[] getCompactTrackData(int width, int height, int backgroundColor, String contentImage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Writer out = null;
        JsonWriter writer = null;
        try {
            out = new OutputStreamWriter(baos, "UTF-8");
            writer = new JsonWriter(out);
            writer.beginObject();
            writer.name("width").value(width);
            writer.name("height").value(height);
            writer.name("background").value(Helper.colorString(backgroundColor));
            writer.name("contentImage").value(contentImage);

            // Works on a copy of the list.
            List<History> fullHistories = new ArrayList<>(histories);
            int index = -1;
            // Scans backward so that index lands just after the last Clear. Example: Draw, Clear,
            // Draw, Undo gives index 2. With no Clear, the index falls back to 0.
            for (int i = fullHistories.size() - 1; i >= 0; --i) {
                if (fullHistories.get(i).action == History.Action.Clear) {
                    index = i + 1;
                    break;
                }
            }
            if (index == -1) {
                index = 0;
            }
            // Timestamps are relative to the first step after the last clear
            long startMoment = index < fullHistories.size() ? fullHistories.get(index).getMoment() : this.startMoment;
            long lastEndMoment = startMoment;
            long compressTS = 0;
            writer.name("steps");
            writer.beginArray();
            for (int stepIndex = index; stepIndex < fullHistories.size(); ++stepIndex) {
                History history = fullHistories.get(stepIndex);
                // The first kept entry adds no gap, since the local start moment equals its own
                // moment, so its pts is 0.
                compressTS += (history.getMoment() - lastEndMoment);
                writer.beginObject();
                writer.name("action").value(history.action.name());
                writer.name("pts").value(history.getMoment() - startMoment - compressTS);
                lastEndMoment = history.getMoment();
                if (history.step != null) {
                    Brush brush = history.step.getBrush();
                    writer.name("size").value(brush.getSize() / height);
                    writer.name("color").value(Helper.colorString(brush.getColor()));
                    List<DrawingPoint> points = history.step.getDrawingPath().getPoints();
                    writer.name("points");
                    writer.beginArray();
                    // Strokes of up to five points are written whole.
                    if (points.size() <= 5) {
                        for (DrawingPoint point : points) {
                            writer.beginObject();
                            writer.name("x").value(point.x / width);
                            writer.name("y").value(point.y / height);
                            writer.name("pts").value(point.moment - startMoment - compressTS);
                            writer.endObject();
                            lastEndMoment = point.moment;
                        }
                    } else {
                        // Longer strokes keep only even indices. Example: six points write 0, 2
                        // and 4, after which i is 6.
                        int s = points.size();
                        int i = 0;
                        for (; i < s; i += 2) {
                            DrawingPoint point = points.get(i);
                            writer.beginObject();
                            writer.name("x").value(point.x / width);
                            writer.name("y").value(point.y / height);
                            writer.name("pts").value(point.moment - startMoment - compressTS);
                            writer.endObject();
                            lastEndMoment = point.moment;
                        }
                        // This adds the last point only when it was skipped: six points append
                        // index 5, while seven points end with i at 8, and index 7 is not below 7,
                        // because index 6 was already written.
                        if (i - 1 < s) {
                            DrawingPoint point = points.get(i - 1);
                            writer.beginObject();
                            writer.name("x").value(point.x / width);
                            writer.name("y").value(point.y / height);
                            writer.name("pts").value(point.moment - startMoment - compressTS);
                            writer.endObject();
                            lastEndMoment = point.moment;
                        }
                    }
                    writer.endArray();
                }
                writer.endObject();
            }
            writer.endArray();
            // Always 0, since the timeline begins at the first kept entry.
            writer.name("startPTS").value(0);
            writer.name("duration").value(lastEndMoment - startMoment - compressTS);
            writer.endObject();
            writer.flush();
            // Returns the UTF-8 JSON bytes; an IOException leads to null after cleanup.
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
