package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.view.View;
import com.rentevio.ik.MediaPlayerActivity;
import com.rentevio.ik.MediaProjectionActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import host.Host;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Jobs C and D: from the tablet to the PC, and the overlays. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectionAndOverlaysTest extends AppTest {
    /** Waits for the screen capture request that going online makes; false if it did not reach the host's screen. */
    private boolean captureRequested() {
        long end = System.currentTimeMillis() + 3000;
        while (!(host.topActivity() instanceof MediaProjectionActivity) && System.currentTimeMillis() < end) host.waitMs(20);
        return host.topActivity() instanceof MediaProjectionActivity;
    }

    /** The teacher stays in the app and cancels the capture request. */
    private void declineProjection() {
        if (captureRequested()) host.answer(Activity.RESULT_CANCELED, null);
    }

    /** Online, the teacher grants the projection the app asks for; the class app that the app then opens comes to the front. */
    private void connectAndProject() {
        connect();
        waitUntil("capture request", () -> host.topActivity() instanceof MediaProjectionActivity, 5000);
        host.answer(Activity.RESULT_OK, null);
        waitUntil("projection", () -> control().isScreenProjectionActive(), 3000);
    }

    /** The system ends a granted projection with the app's process. */
    @After
    public void endProjection() throws Exception {
        MediaProjection projection = control() == null ? null : control().getExternalMediaProjection();
        if (projection != null) projection.stop();
        if (control() != null) control().disconnect();
        host.waitMs(50);
        // The next test's app process binds its own services and shows its own bottom bar: this one's go with it.
        Field f = com.rentevio.ik.Config.class.getDeclaredField("connection");
        f.setAccessible(true);
        Field bound = f.getType().getDeclaredField("remoteControl");
        bound.setAccessible(true);
        bound.set(f.get(null), null);
        f = com.rentevio.ik.Config.class.getDeclaredField("globalWindow");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Job 23: the granted projection streams the screen and the system audio to the PC; the notification's toggle ends both. */
    @Test
    public void screenProjectionStreamsScreenAndSystemAudioToThePc() throws Exception {
        connectAndProject();
        waitUntil("live frames", () -> pc.count("MsgLiveOpen") == 1 && pc.liveKeyFrames == 1 && pc.liveFrames > 5, 3000);
        waitUntil("system audio", () -> pc.count("MsgAudioPlayStart") == 1 && pc.count("MsgAudioPlayData") > 0, 3000);

        host.broadcast(new Intent(Host.PKG + ":action.toggle.media.route"));
        waitUntil("live close", () -> pc.count("MsgLiveClose") == 1 && pc.count("MsgAudioPlayStop") == 1, 3000);
        assertTrue(!control().isScreenProjectionActive());
    }

    /** Job 25: another app opens a local video on the PC; the player shows it, and closing the player stops it there. An
     * app without the right to (not signed as this one) opens nothing. */
    @Test
    public void openedVideoPlaysOnThePcUntilItsPlayerCloses() throws Exception {
        connect();
        declineProjection();
        File video = new File(main.getFilesDir(), "lesson.mp4");
        try (FileOutputStream os = new FileOutputStream(video)) {
            os.write(new byte[1 << 20]);
        }
        host.install("org.example.other");
        main.createPackageContext("org.example.other", 0).sendBroadcast(new Intent("com.rentevio.etiantian.teacher.ACTION_OPEN_VIDEO")
                .putExtra("url", video.getPath()).putExtra("id", "v0"));
        host.waitMs(300);
        assertEquals(0, pc.count("MsgOpenURL") + pc.count("MsgMediaPlayer"));
        host.broadcast(new Intent("com.rentevio.etiantian.teacher.ACTION_OPEN_VIDEO").putExtra("url", video.getPath()).putExtra("id", "v1"));
        // From the app's web server, or streamed in MsgMediaPlayer chunks when that is not at hand.
        waitUntil("PC plays", () -> pc.mediaState == 1, 3000);
        assertEquals("v1", host.topActivity().getIntent().getStringExtra("id"));
        host.back();
        waitUntil("PC stops", () -> pc.mediaState == 0, 3000);
    }

    /** Job 24: in class, the floating toolbar's screenshot saves the PC's screen as a JPEG on the tablet. */
    @Test
    public void globalToolsScreenshotSavesAJpeg() throws Exception {
        connect();
        declineProjection();
        host.outsideApp().setClassInfo("c1", "Class 1", "[]");
        host.waitMs(400);
        host.tap(host.find("screenshot"));
        waitUntil("saved", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("截图另存为"), 5000);
        String name = org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString().substring(6);
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(com.rentevio.ik.Config.getAppFilesDir(), "Pictures/" + name).toPath());
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        host.outsideApp().clearClassInfo();
    }

    /** Job 26: the floating toolbar's black screen button darkens the PC and shows its state. */
    @Test
    public void globalToolsBlackScreenFollowsThePc() throws Exception {
        connectAndProject();
        View black = host.find("blackScreen");
        host.tap(black);
        waitUntil("black screen", () -> pc.tools.get("screen") == 1 && black.isActivated(), 3000);
    }

    /** Job 28: while projecting, the toolbar's brush opens the drawing overlay; a stroke is kept, clear removes it; the
     * pen's and the eraser's size popups, tapped open twice, close with it. */
    @Test
    public void drawingWindowDrawsOverAllApps() throws Exception {
        connectAndProject();
        host.tap(host.find("brush"));
        View canvas = host.find("drawingView");
        host.drag(canvas, 50, 50, 300, 200);
        Field f = canvas.getClass().getDeclaredField("drawingData");
        f.setAccessible(true);
        com.rentevio.drawing.model.DrawingData data = (com.rentevio.drawing.model.DrawingData) f.get(canvas);
        assertEquals(1, data.getSteps().size());
        host.tap(host.find("clear"));
        assertEquals(0, data.getSteps().size());
        for (String tool : new String[]{"palette", "palette", "eraser", "eraser", "eraser"}) host.tap(host.find(tool));
        host.tap(host.find("close"));
        host.find("brush");
        assertFalse(shown("seekBar"));
    }

    /** Job 27: the bottom bar shows its status; its class tools wait for the class that the classroom app sets; black screen darkens the PC. */
    @Test
    public void globalWindowFollowsTheClassAndDarkensThePc() throws Exception {
        connect();
        declineProjection();
        host.waitMs(600);
        host.find("statusView");
        // The notification's "home" restarts MainActivity (a new intent): the bar stays while it is in front.
        host.broadcast(new Intent(Host.PKG + ":action.app.home"));
        host.waitMs(100);
        assertTrue(host.topActivity() != main && host.topActivity() instanceof com.rentevio.smartclass.teacher.MainActivity);
        assertFalse(host.find("chuTi").isEnabled());
        host.outsideApp().setClassInfo("c1", "Class 1", "[]");
        waitUntil("in class", () -> host.find("chuTi").isEnabled() && host.find("suoPing").isEnabled(), 3000);
        host.tap(host.find("xiDeng"));
        waitUntil("black screen", () -> pc.tools.get("screen") == 1, 3000);
        host.outsideApp().clearClassInfo();
    }
}
