package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import com.rentevio.ik.MainFragment;
import com.rentevio.ik.TextEditorActivity;
import com.rentevio.ik.fm.FileViewer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import standin.StandIns;

/** Jobs B 16-22: media, files, photos, screenshots, text, the custom app and the camera between the tablet and the PC. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteMediaTest extends AppTest {

    /** Online with MainFragment shown; the screen sharing that starts on connect is declined. */
    private void online() {
        connect();
        mainFragmentInFront();
    }

    private static File write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
        return f;
    }

    /** Job 16: the media controller follows the PC's player (times in µs on the wire) and pauses, seeks and stops it. */
    @Test
    public void mediaControllerPausesSeeksAndStopsThePcPlayer() throws Exception {
        online();
        write(new File(web.dir, "uploads/clip.mp4"), new byte[1000000]); // 8 s at the PC's 1 Mbit/s
        FileViewer.openToRemote(Uri.parse("http://127.0.0.1:" + StandIns.WEB + "/uploads/clip.mp4"));
        waitUntil("playing", () -> pc.mediaState == 1, 5000);
        View play = main.findViewById(com.rentevio.ik.R.id.play);
        waitUntil("controller", () -> play.isShown() && play.getAlpha() == 1f, 3000);
        host.tap(host.find("play"));
        waitUntil("paused", () -> pc.mediaState == 2, 3000);
        View seek = host.find("seekBar");
        host.drag(seek, 1, seek.getHeight() / 2f, seek.getWidth() / 2f, seek.getHeight() / 2f);
        waitUntil("seek", () -> pc.mediaPosition > 3000 && pc.mediaPosition < 5000, 3000);
        waitUntil("time shown", () -> ((TextView) host.find("time")).getText().toString().matches("00:0[345]/00:08"), 3000);
        host.tap(host.find("close"));
        waitUntil("stopped", () -> pc.mediaState == 0 && !control().isPlaying(), 3000);
    }

    /** Job 17: a document picked in FileViewer is uploaded to the PC's FTP server and opened there. */
    @Test
    public void pickedDocumentIsUploadedAndOpenedOnThePc() throws Exception {
        online();
        byte[] pdf = "%PDF-1.4 lesson".getBytes("US-ASCII");
        write(new File(Environment.getExternalStorageDirectory(), "lesson.pdf"), pdf);
        host.tap(host.find("resources"));
        host.tap(host.findText("lesson.pdf"));
        waitUntil("opened", () -> pc.lastOpenedUrl != null, 10000);
        assertEquals("ftp://" + standin.Wire.PC.getHostAddress() + ":" + pc.ftpPort + "/lesson.pdf", pc.lastOpenedUrl);
        assertTrue(java.util.Arrays.equals(pdf, Files.readAllBytes(new File(pc.dir, "lesson.pdf").toPath())));
        assertTrue(pc.log.contains("document " + pc.lastOpenedUrl));
    }

    /** Job 17's rule: within the upload's validity the same file opens again without a new upload; a changed file is uploaded anew. */
    @Test
    public void sameDocumentOpensAgainWithoutNewUpload() throws Exception {
        online();
        File doc = write(new File(Environment.getExternalStorageDirectory(), "notes.pdf"), new byte[100]);
        File uploaded = new File(pc.dir, "notes.pdf");
        uploaded.delete();
        FileViewer.openToRemote(Uri.fromFile(doc));
        waitUntil("first open", () -> pc.count("MsgOpenURL") == 1 && uploaded.isFile(), 10000);
        uploaded.delete();
        FileViewer.openToRemote(Uri.fromFile(doc));
        waitUntil("second open", () -> pc.count("MsgOpenURL") == 2, 5000);
        assertFalse(uploaded.exists());
        write(doc, new byte[200]);
        FileViewer.openToRemote(Uri.fromFile(doc));
        waitUntil("changed file uploaded", () -> pc.count("MsgOpenURL") == 3 && uploaded.length() == 200, 10000);
    }

    /** Job 18: the camera app's photo is turned upright by its EXIF, cropped and shown on the PC. */
    @Test
    public void photoIsTurnedCroppedAndShownOnThePc() throws Exception {
        online();
        host.tap(host.find("camera"));
        // The camera app's JPEG: landscape, red left and blue right; EXIF: turn by 90 degrees.
        File photo = new File(main.getCacheDir(), "shot.jpg");
        Bitmap shot = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        Canvas left = new Canvas(shot);
        left.clipRect(0, 0, 40, 40);
        left.drawColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        host.answer(Activity.RESULT_OK, new Intent().putExtra("file", photo.getPath()));
        waitUntil("crop screen", () -> host.topActivity() instanceof com.soundcloud.android.crop.CropImageActivity, 3000);
        host.waitMs(500);
        host.tap(host.find("btn_done"));
        waitUntil("shown on the PC", () -> pc.log.stream().anyMatch(l -> l.startsWith("image ftp://")), 10000);
        BufferedImage shown = ImageIO.read(new File(pc.dir, Uri.parse(pc.lastOpenedUrl).getLastPathSegment()));
        // Upright and cropped to the middle square: red on top, blue below.
        java.awt.Color top = new java.awt.Color(shown.getRGB(2, 2)), bottom = new java.awt.Color(shown.getRGB(2, shown.getHeight() - 3));
        assertTrue(top.getRed() > 200 && top.getBlue() < 60 && bottom.getBlue() > 200 && bottom.getRed() < 60);
    }

    /** Job 19: the PC's screenshot is saved: the test's goes to the outside app, a saved one is scanned and told in a toast. */
    @Test
    public void pcScreenshotsReachTheOutsideAppAndTheGallery() throws Exception {
        online();
        control().screenshot(1);
        waitUntil("test screenshot", () -> !heard("onTestStart").isEmpty(), 5000);
        String tested = heard("onTestStart").get(0);
        assertTrue(ImageIO.read(new File(tested)).getWidth() > 0);
        control().screenshotAndSave();
        waitUntil("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("截图另存为："), 5000);
        String saved = ShadowToast.getTextOfLatestToast().substring("截图另存为：".length());
        assertTrue(new File(new File(com.rentevio.ik.Config.getAppFilesDir(), "Pictures"), saved).isFile());
        assertEquals(2, pc.count("MsgRequestScreenshot"));
    }

    /** Job 20: the PC's text is edited on the tablet and sent back; the editor closes. */
    @Test
    public void textFromThePcIsEditedAndSentBack() {
        online();
        pc.sendEditText("hello");
        waitUntil("editor", () -> host.topActivity() instanceof TextEditorActivity, 3000);
        host.type(host.find("editText"), " world");
        host.tap(host.find("action_complete"));
        waitUntil("sent", () -> pc.lastEditText != null, 3000);
        assertEquals("hello world", pc.lastEditText);
        assertTrue(host.topActivity() == main);
    }

    /** Job 21: the custom app button shows while the PC offers the app, and toggles it there. */
    @Test
    public void customAppButtonFollowsThePc() {
        online();
        View appControl = main.findViewById(com.rentevio.ik.R.id.appControl);
        assertFalse(appControl.isShown());
        pc.setCustomApp(true);
        waitUntil("button", appControl::isShown, 3000);
        host.tap(host.find("appControl"));
        waitUntil("toggled on the PC", () -> pc.count("MsgShowCustomApp") == 1 && pc.tools.get("customApp") == 0, 3000);
        waitUntil("button hidden", () -> !appControl.isShown(), 3000);
    }

    /** Job 22: camera live streams the camera and the voice while its screen is up (screen sharing off meanwhile), takes a photo and records an MP4. */
    @Test
    public void cameraLiveStreamsTakesAPhotoAndRecords() throws Exception {
        online();
        host.tap(host.find("live"));
        waitUntil("camera live", () -> pc.count("MsgLiveOpen") == 1 && pc.liveKeyFrames == 1 && pc.liveFrames > 5, 3000);
        assertFalse(control().isScreenProjectionEnabled());
        host.tap(host.find("microphone"));
        waitUntil("voice", () -> pc.count("MsgAudioPlayStart") == 1 && pc.audioBytes > 0, 3000);
        host.tap(host.find("camera"));
        waitUntil("photo", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(main.getString(com.rentevio.ik.R.string.rentevio__take_photo_completed)), 3000);
        File[] photos = new File(com.rentevio.ik.Config.getAppFilesDir(), "Camera").listFiles();
        assertTrue(photos.length == 1 && ImageIO.read(photos[0]).getWidth() > 0);
        // The recording starts at the stream's next key frame (one each 5 s).
        host.tap(host.find("record"));
        File recording = new File(com.rentevio.ik.Config.getAppFilesDir(), "CameraRecords/1.mp4");
        waitUntil("recording", () -> recording.length() > 0, 6000);
        host.tap(host.find("record"));
        waitUntil("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(main.getString(com.rentevio.ik.R.string.rentevio__cut_video_completed)), 1000);
        host.back();
        waitUntil("closed", () -> pc.count("MsgLiveClose") == 1 && pc.count("MsgAudioPlayStop") == 1 && host.topActivity() == main, 3000);
        assertTrue(control().isScreenProjectionEnabled());
    }
}
