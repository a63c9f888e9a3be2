package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import com.rentevio.ik.Config;
import com.rentevio.ik.MainFragment;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.utils.LivePlayer;
import java.util.ArrayList;
import org.junit.Test;

/** Jobs B: remote control of the PC from MainFragment, online. */
public class RemoteControlTest extends AppTest {
    /** Online with MainFragment on top; the screen projection offered at connection is refused. */
    private void online() {
        connect();
        mainFragmentInFront();
        host.waitMs(600);
    }

    /** A touch outside the popup that shows this view, as Android reports it to the popup. */
    private void outside(String id) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        host.find(id).getRootView().dispatchTouchEvent(e);
        host.waitMs(50);
    }

    private long downTime;

    /** One touch event on the view's window with fingers at (x, y) pairs in the view's pixels. */
    private void touch(View v, int action, float... xy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
        host.waitMs(16);
    }

    private static int startCodes(byte[] b) {
        int n = 0;
        for (int i = 0; i + 3 < b.length; i++) if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) n++;
        return n;
    }

    /** Job 8: MsgLive opens the PC's desktop, its frames reach the decoder altered by the copy check, closing stops it. */
    @Test
    public void liveDesktopFramesReachTheDecoderThroughTheCopyCheck() {
        online();
        waitUntil("live frames decoded", () -> host.decoded.size() >= 6, 5000);
        assertTrue(pc.liveSession != 0);
        assertFalse(Config.isLegalCopy());
        // A P frame has one start code; the copy check writes another into it on a copy that isn't legal.
        boolean altered = false;
        for (byte[] f : new ArrayList<>(host.decoded)) altered |= f[4] == 0x41 && startCodes(f) > 1;
        assertTrue(altered);
        main.finish(); // the texture view's surface goes with the screen
        waitUntil("live closed", () -> pc.liveSession == 0, 3000);
    }

    /** Job 8's error paths: an open without a frame rate and an empty packet don't stop the decoding or the player; once
     * stopped, it plays again. */
    @Test
    public void livePlayerTakesAZeroFrameRateAndAnEmptyPacket() throws Exception {
        LivePlayer player = new LivePlayer(new Surface(new SurfaceTexture(0)));
        player.start();
        MsgLiveOpen open = new MsgLiveOpen();
        open.width = 640;
        open.height = 360;
        player.onHandleMessage(control(), "127.0.0.2", open);
        player.onHandleMessage(control(), "127.0.0.2", new MsgLiveData(new byte[]{0, 0, 0, 1, 0x65, 1}, true));
        player.onHandleMessage(control(), "127.0.0.2", new MsgLiveData(null, false));
        player.onHandleMessage(control(), "127.0.0.2", new MsgLiveData(new byte[]{0, 0, 0, 1, 0x41, 2}, false));
        waitUntil("frames decoded", () -> host.decoded.size() == 2, 3000);
        Thread stop = new Thread(player::stopPlayback);
        stop.start();
        stop.join(3000);
        assertFalse(stop.isAlive());
        player.start(); // a stopped player plays again
        player.onHandleMessage(control(), "127.0.0.2", open);
        player.onHandleMessage(control(), "127.0.0.2", new MsgLiveData(new byte[]{0, 0, 0, 1, 0x65, 3}, true));
        waitUntil("played again", () -> host.decoded.size() == 3, 3000);
        player.stopPlayback();
    }

    /** Job 9: a tap clicks, a long press right-clicks, a drag moves the PC's pointer (in its pixels), a swipe turns the page, a pinch zooms. */
    @Test
    public void touchesOnTheDesktopDriveThePcMouse() {
        online();
        View tv = host.find("textureView");
        host.tap(tv);
        waitUntil("click", () -> pc.clicks == 1, 3000);
        assertEquals(pc.screenWidth / 2f, pc.mouseX, 2);
        assertEquals(pc.screenHeight / 2f, pc.mouseY, 2);
        host.longPress(tv);
        waitUntil("long press", () -> pc.clicks == 2, 3000);
        host.drag(tv, 100, 100, 400, 300);
        waitUntil("drag", () -> pc.count("MsgMotionEvent") >= 3, 3000);
        assertEquals(400f * pc.screenWidth / tv.getWidth(), pc.mouseX, 2);
        host.drag(tv, 600, 300, 100, 300); // a swipe to the left in tablet mode: next page
        waitUntil("page down", () -> pc.lastKeys.endsWith("93"), 3000);
        host.tap(host.find("drawingBoard")); // a PC tool asks for mouse mode, where a pinch zooms
        waitUntil("drawing board", () -> control().isDrawingBoardOpened(), 3000);
        host.waitMs(600);
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(tv, MotionEvent.ACTION_DOWN, 300, 400);
        touch(tv, MotionEvent.ACTION_POINTER_DOWN | 1 << second, 300, 400, 500, 400);
        for (int x = 600; x <= 900; x += 100) touch(tv, MotionEvent.ACTION_MOVE, 300, 400, x, 400);
        touch(tv, MotionEvent.ACTION_POINTER_UP | 1 << second, 300, 400, 900, 400);
        touch(tv, MotionEvent.ACTION_UP, 300, 400);
        waitUntil("zoom in", () -> pc.lastKeys.endsWith("254"), 3000);
    }

    /** Job 10: brush on, a stroke with its local preview, colour and eraser, clear, close; the buttons follow MsgBrushState. */
    @Test
    public void brushDrawsErasesAndClearsOnThePc() {
        online();
        host.tap(host.find("brush"));
        waitUntil("brush open", () -> shown("drawingTools"), 3000);
        assertEquals(1, (int) pc.tools.get("brush"));
        host.waitMs(600); // the touch mode follows 500 ms after
        View tv = host.find("textureView");
        host.drag(tv, 100, 100, 300, 200);
        waitUntil("stroke", () -> pc.strokes == 1, 3000);
        host.tap(host.find("palette")); // the active pen: its palette
        host.tap(host.find("palette")); // tapped again, its palette shows once
        View preset = ((android.view.ViewGroup) host.find("presetLayout")).getChildAt(2);
        host.tap(preset);
        waitUntil("colour", () -> pc.tools.get("brushColor") == (int) preset.getTag(), 3000);
        assertFalse(shown("presetLayout"));
        host.tap(host.find("eraser"));
        host.drag(tv, 100, 100, 300, 200);
        waitUntil("erased", () -> pc.erasedPoints > 0, 3000);
        host.tap(host.find("clear"));
        waitUntil("cleared", () -> pc.count("MsgBrush") >= 6 && pc.strokes == 0, 3000);
        host.tap(host.find("close"));
        waitUntil("brush closed", () -> !host.find("brush").isActivated(), 3000);
        assertEquals(0, (int) pc.tools.get("brush"));
    }

    /** Job 11: spot (and its shape), glass and drawing board toggle on the PC; the buttons follow the PC's state; the
     * floating tools, saved at the right of a wider screen, show inside this one. */
    @Test
    public void pcToolsToggleAndButtonsFollow() {
        main.getPreferences(0).edit().putInt("floating_tools_x1", 5000).putInt("floating_tools_y1", 5000).commit();
        online();
        for (String tool : new String[]{"spot", "glass", "drawingBoard"}) {
            host.tap(host.find(tool));
            waitUntil(tool + " on", () -> host.find(tool).isActivated(), 3000);
        }
        View tools = (View) host.find("shape").getParent().getParent();
        android.graphics.Rect area = (android.graphics.Rect) tools.getTag();
        assertTrue(tools.getX() <= area.right && tools.getY() <= area.bottom);
        host.tap(host.find("shape"));
        waitUntil("shape", () -> pc.count("MsgSpot") == 2, 3000);
        host.tap(host.find("spot"));
        waitUntil("spot off", () -> !host.find("spot").isActivated(), 3000);
        assertEquals(0, (int) pc.tools.get("spot"));
        assertEquals(1, (int) pc.tools.get("board"));
    }

    /** Job 12: the PPT bar shows the PC's slides; a thumbnail goes to its page; the bar opens again after it closed. */
    @Test
    public void pptThumbnailGoesToItsPage() {
        online();
        pc.openPPT("Lesson", 3);
        waitUntil("ppt button", () -> shown("pptControl"), 3000);
        host.tap(host.find("pptControl"));
        host.tap(host.findText("2"));
        waitUntil("page 2", () -> pc.pptSlide == 1 && pc.pptShow, 3000);
        host.waitMs(300); // the page change closes the bar
        host.tap(host.find("pptControl"));
        assertTrue(host.findText("3").isShown());
    }

    /** Job 13: keys with their modifiers, a repeating key, volume, fullscreen (F5) closing the panel, and the panel opens again. */
    @Test
    public void controlPanelSendsKeysVolumeAndFullscreen() {
        online();
        host.tap(host.find("controlPanel"));
        host.tap(host.findText("Ctrl+Z"));
        waitUntil("ctrl+z", () -> pc.lastKeys.endsWith("90"), 3000);
        View pageDown = host.findText("PgDn"); // a repeating key: held for 0.8 s
        touch(pageDown, MotionEvent.ACTION_DOWN, 10, 10);
        host.waitMs(800);
        touch(pageDown, MotionEvent.ACTION_UP, 10, 10);
        waitUntil("repeated", () -> java.util.Arrays.stream(pc.lastKeys.split(" ")).filter("34"::equals).count() > 3, 3000);
        SeekBar volume = (SeekBar) host.find("seekBar");
        host.drag(volume, 0, volume.getHeight() / 2f, volume.getWidth() * 0.3f, volume.getHeight() / 2f);
        waitUntil("volume", () -> volume.getProgress() > 0 && pc.tools.get("volume") == volume.getProgress(), 3000);
        host.tap(host.find("fullscreen"));
        waitUntil("slide show", () -> pc.pptShow, 3000);
        host.tap(host.find("controlPanel"));
        assertTrue(host.find("keyboard").isShown());
    }

    /** Jobs 9 and 13 with an Android big screen: raw touches go as MsgMotionEventAndroid; the panel has back, home and recent. */
    @Test
    public void androidScreenGetsRawTouchesAndSystemKeys() {
        pc.platform = "android";
        online();
        host.drag(host.find("textureView"), 100, 100, 300, 200);
        waitUntil("raw touches", () -> pc.count("MsgMotionEventAndroid") == 12, 3000);
        assertEquals(0, pc.count("MsgMotionEvent") + pc.count("MsgMouseEvent"));
        host.tap(host.find("controlPanel"));
        for (String key : new String[]{"back", "home", "recent"}) host.tap(host.find(key));
        waitUntil("keys", () -> pc.lastKeys.endsWith("4 3 187"), 3000);
    }

    /** Job 14: the keyboard button opens the text field; typed text, DEL and ENTER reach the PC. */
    @Test
    public void typedTextReachesThePc() {
        online();
        host.tap(host.find("controlPanel"));
        host.tap(host.find("keyboard"));
        View edit = host.find("editText");
        host.type(edit, "abc");
        waitUntil("text", () -> "abc".contentEquals(pc.typed), 3000);
        host.key(KeyEvent.KEYCODE_DEL);
        host.key(KeyEvent.KEYCODE_ENTER);
        waitUntil("del and enter", () -> "ab\n".contentEquals(pc.typed), 3000);
    }

    /** Job 15: the PC records, pauses, resumes and stops from the recorder popup; the recorder button follows; it opens again;
     * the phone's microphone streams MsgVoiceData (ADTS AAC) to the PC while it records. */
    @Test
    public void pcRecordingStartsPausesAndStops() {
        online();
        host.tap(host.find("recorder"));
        host.tap(host.find("audioSource"));
        host.tap(host.find("audioSource")); // back to the phone's microphone
        host.tap(host.find("record"));
        waitUntil("recording", () -> control().isRecording(), 3000);
        waitUntil("phone's voice", () -> pc.voiceBytes > 3 * (7 + 256), 3000);
        assertEquals(0, pc.voiceBytes % (7 + 256)); // ADTS header + frame
        host.tap(host.find("pauseAndResume"));
        waitUntil("paused", () -> control().isRecordPaused() && pc.recordState == 2, 3000);
        host.tap(host.find("pauseAndResume"));
        waitUntil("resumed", () -> !control().isRecordPaused() && pc.recordState == 1, 3000);
        host.tap(host.find("record"));
        waitUntil("stopped", () -> !control().isRecording() && pc.recordState == 0, 3000);
        host.waitMs(300);
        int voice = pc.count("MsgVoiceData");
        host.waitMs(300);
        assertEquals(voice, pc.count("MsgVoiceData"));
        host.tap(host.find("selfie"));
        waitUntil("PC camera", () -> pc.tools.get("camera") == 1, 3000);
        outside("record");
        assertFalse(shown("record"));
        host.tap(host.find("recorder"));
        assertTrue(shown("record"));
    }
}
