package com.rentevio.drawing;

import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrawingViewTest {

    private static final int W = 200, H = 100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DrawingView view;

    @Before
    public void setUp() {
        view = newView();
    }

    private static DrawingView newView() {
        DrawingView v = new DrawingView(RuntimeEnvironment.getApplication());
        v.layout(0, 0, W, H);
        return v;
    }

    /** One stroke through the given x positions at y = 50. */
    private static void stroke(DrawingView v, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xs[i], 50, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private DrawingRecorder recorder(DrawingView v) {
        return ((DrawingSavedState) v.onSaveInstanceState()).getDrawingRecorder();
    }

    private static JSONArray points(JSONObject step) throws Exception {
        return step.getJSONArray("points");
    }

    @Test
    public void strokesGoToTrackAndCompactTrackKeepsOnlyWhatFollowsTheLastClear() throws Exception {
        view.getBrush().setSize(10);
        stroke(view, 10, 20, 30, 40, 50, 60);
        view.setBrush(view.getBrush().copy().setSize(20).setIsEraser(true));
        stroke(view, 20, 40);
        view.clear();
        view.setBrush(view.getBrush().copy().setIsEraser(false).setSize(10));
        stroke(view, 100, 110, 120, 130, 140, 150);

        File file = new File(tmp.getRoot(), "tracks/track.json");
        assertTrue(recorder(view).saveTrack(file, W, H, 0xFFFFFFFF, null, false));
        JSONObject track = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray steps = track.getJSONArray("steps");
        assertEquals(4, steps.length());
        assertEquals("Draw", steps.getJSONObject(0).getString("action"));
        assertEquals("Erase", steps.getJSONObject(1).getString("action"));
        assertEquals("Clear", steps.getJSONObject(2).getString("action"));
        assertEquals("Draw", steps.getJSONObject(3).getString("action"));
        // Sizes and coordinates are relative to the canvas: 10 px of 100 high, x 10 of 200 wide.
        assertEquals(0.1, steps.getJSONObject(0).getDouble("size"), 1e-6);
        assertEquals(0.2, steps.getJSONObject(1).getDouble("size"), 1e-6);
        assertEquals(6, points(steps.getJSONObject(0)).length());
        assertEquals(0.05, points(steps.getJSONObject(0)).getJSONObject(0).getDouble("x"), 1e-6);
        assertEquals(0.5, points(steps.getJSONObject(0)).getJSONObject(0).getDouble("y"), 1e-6);
        assertEquals("#ffffffff", track.getString("background").toLowerCase());

        JSONObject compact = new JSONObject(new String(recorder(view).getCompactTrackData(W, H, 0, null), StandardCharsets.UTF_8));
        JSONArray compactSteps = compact.getJSONArray("steps");
        assertEquals(1, compactSteps.length());
        // Six points are thinned to indices 0, 2, 4 and the last one.
        JSONArray kept = points(compactSteps.getJSONObject(0));
        assertEquals(4, kept.length());
        double[] xs = {100, 120, 140, 150};
        for (int i = 0; i < xs.length; i++) {
            assertEquals(xs[i] / W, kept.getJSONObject(i).getDouble("x"), 1e-6);
        }
        assertEquals(0, compact.getLong("startPTS"));
        assertTrue(compact.getLong("duration") >= 0);
    }

    @Test
    public void savedStateSurvivesParcelWithStrokesAndBrush() throws Exception {
        view.getBrush().setSize(8);
        view.getBrush().setColor(0xFF00FF00);
        stroke(view, 10, 30, 50);
        Parcel parcel = Parcel.obtain();
        view.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DrawingSavedState state = DrawingSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        DrawingView restored = newView();
        restored.onRestoreInstanceState(state);
        assertEquals(8f, restored.getBrush().getSize(), 0f);
        assertEquals(0xFF00FF00, restored.getBrush().getColor());
        JSONObject compact = new JSONObject(new String(recorder(restored).getCompactTrackData(W, H, 0, null), StandardCharsets.UTF_8));
        JSONArray steps = compact.getJSONArray("steps");
        assertEquals(1, steps.length());
        assertEquals(3, points(steps.getJSONObject(0)).length());
        assertEquals("#ff00ff00", steps.getJSONObject(0).getString("color").toLowerCase());
    }
}
