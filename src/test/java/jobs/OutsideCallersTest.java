package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.rentevio.core.ik.IExternalController;
import com.rentevio.ik.Config;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.ExternalMediaProjection;
import com.rentevio.smartclass.teacher.ExternalRequestPermissions;
import com.rentevio.smartclass.teacher.ExternalResetSession;
import com.rentevio.smartclass.teacher.ExternalStartActivity;
import com.rentevio.smartclass.teacher.SystemControler;
import com.rentevio.smartclass.teacher.utils.WebAPI;
import host.Host;
import java.io.File;
import java.util.Collections;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import standin.Wire;

/** Jobs F: another app drives the teacher app through ExternalControlService and its activities. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideCallersTest extends AppTest {
    /** Waits until one of the outside app's listeners heard this (a method's name and its arguments). */
    private void untilHeard(String what) {
        // Matches by prefix, so a trailing space (as in "onTestStart ") demands an argument after
        // the name. A line heard earlier also satisfies a later wait. The list is read under its
        // own lock, as heard() in AppTest does.
        waitUntil(what, () -> { synchronized (host.heard) { return host.heard.stream().anyMatch(s -> s.startsWith(what)); } }, 10000);
    }

    /** Job 38: connect, the PC's tools and the screenshot test, each with its listener; disconnect. */
    @Test
    public void outsideAppConnectsAndDrivesThePcTools() throws Exception {
        IExternalController c = host.outsideApp();
        String ip = Wire.PC.getHostAddress();
        // connect does not block; isConnected is asserted only after the listener heard
        // onConnected with this same address.
        c.connect(ip);
        untilHeard("onConnected " + ip);
        assertTrue(c.isConnected());
        // The FTP address must carry the connected IP; the port is not checked.
        assertTrue(c.getServerFtp().startsWith("ftp://" + ip + ":"));
        // The three tools are sent back to back and their listeners awaited afterwards. Because
        // matching looks at all heard lines, the order of the waits does not matter.
        c.openBrush();
        c.setBlackScreen();
        c.openSpot();
        untilHeard("onBrushStateChanged true");
        untilHeard("onBlackScreenStateChanged true");
        untilHeard("onSpotStateChanged true");
        assertEquals(1, (int) pc.tools.get("screen"));
        c.clearBlackScreen();
        untilHeard("onBlackScreenStateChanged false");
        // The screenshot test is started through the app's own remote control, not the caller, yet
        // the caller's listener must still hear onTestStart.
        control().screenshotTest();
        untilHeard("onTestStart ");
        c.disconnect();
        untilHeard("onDisconnected");
        assertFalse(c.isConnected());
    }

    /** Job 38: user, class and groups reach the students' service; students, custom data and class data come back. */
    @Test
    public void outsideAppSetsTheClassAndHearsTheStudents() throws Exception {
        IExternalController c = host.outsideApp();
        // The school is set before connect(), and Config.SchoolId is checked only once the class
        // is in.
        c.setSchoolInfo("school7");
        connect();
        untilHeard("onStudentServicePrepared");
        // The "[{" prefix requires a non-empty JSON array of students.
        untilHeard("onLoadStudents [{");
        assertTrue(c.isStudentServicePrepared());
        c.setUserInfo("t9", "Teacher Nine", "");
        c.setClassInfo("c3", "Class 3", "[{\"id\":\"s01\",\"name\":\"Ana Li\",\"photo\":\"\"}]");
        // The web API's video upload form carries the school, class and user set here.
        WebAPI.getInstance().uploadFile(File.createTempFile("lesson", ".mp4"), "http://" + Host.WEB + "/upload", null);
        c.setGroups("[{\"id\":\"g1\",\"name\":\"Red\",\"leaderId\":\"s01\",\"members\":[{\"id\":\"s01\"},{\"id\":\"s02\"}]}]");
        // Each message must reach the students' service exactly once. MsgChangeUser is checked
        // only after this wait, since it was sent first.
        waitUntil("class and groups", () -> students.count("MsgGroups") == 1 && students.count("MsgChangeClass") == 1, 5000);
        assertEquals(1, students.count("MsgChangeUser"));
        waitUntil("in class", () -> Config.CanShare, 2000);
        assertEquals("school7", Config.SchoolId);
        assertEquals("t9", Config.TeacherId);
        assertEquals("c3", Config.ClassroomId);
        // s05 is not in the class info above, so the list must come from the students' service.
        assertTrue(c.getStudents().contains("\"id\":\"s05\""));

        students.update("s04", null, null, true);
        untilHeard("onStudentEnter {\"id\":\"s04\"");
        assertTrue(c.sendCustomDataToStudent(new String[]{"s01"}, "hello"));
        waitUntil("custom data", () -> students.count("MsgTeacherStudent") == 1, 5000);
        // The reverse direction: a student's text reaches the caller with the sender's id first.
        students.say("s02", "answer B");
        untilHeard("onDataReceivedFromStudent s02 answer B");
        c.toggleLockScreen();
        waitUntil("locked", () -> students.screensLocked, 5000);
        untilHeard("onStudentToolsStateChanged");
        c.openDocument("d1", "http://" + Wire.PC.getHostAddress() + "/lesson.pptx");
        waitUntil("presentation", () -> control().getPPTId() != null, 5000);
        c.toggleDesktopLive();
        waitUntil("desktop live", () -> App.getStudentControl().isDesktopLiveActivated(), 5000);
        // The second toggle ends the desktop live; the caller then hears a screen_broadcast class
        // event.
        c.toggleDesktopLive();
        untilHeard("onClassData {\"event_id\":\"screen_broadcast\"");
        // Clearing class, user and school must undo the earlier Config values and end sharing.
        c.clearClassInfo();
        c.clearUserInfo();
        c.setSchoolInfo(null);
        waitUntil("class over", () -> !Config.CanShare && Config.ClassroomId == null && Config.TeacherId == null, 2000);
    }

    /** Job 38: the global pen over all apps; closing it tells the outside app. */
    @Test
    public void globalPenShowsAndItsCloseTellsTheCaller() throws Exception {
        IExternalController c = host.outsideApp();
        host.outside("showGlobalPen", "listener");
        // Asserted at once, with no wait, right after the outside call.
        assertTrue(c.isGlobalPenActivated());
        // Tapping the pen's own close view ends it, and the caller hears onDismiss.
        host.tap(host.find("close"));
        untilHeard("onDismiss");
        assertFalse(c.isGlobalPenActivated());
    }

    /** Jobs 38 and 39: screen recording asks for the projection through ExternalMediaProjection (asked again after a refusal), starts on the grant and ends in an MP4. */
    @Test
    public void screenRecordingAsksForTheProjectionAndEndsInAnMp4() throws Exception {
        IExternalController c = host.outsideApp();
        host.outside("startScreenRecord", "listener");
        host.waitMs(50);
        // Before any answer to the projection prompt, the recorder is still off.
        assertFalse(c.isScreenRecorderActivated());
        // The refusal makes the app ask again, so the grant that follows answers a second prompt.
        host.answer(Activity.RESULT_CANCELED, null);
        host.answer(Activity.RESULT_OK, null);
        host.waitMs(100);
        assertTrue(c.isScreenRecorderActivated());
        // The grant was broadcast to this app alone.
        assertEquals(Collections.singletonList(Host.PKG), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ExternalMediaProjection.ACTION_SETUP_MEDIA_PROJECTION.equals(i.getAction())).map(Intent::getPackage).collect(Collectors.toList()));
        untilHeard("onRecordStarted");
        // Only passes if the recorder reports more than 500 ms within 3 s of real time.
        waitUntil("recorded time", () -> (Long) host.outside("getScreenRecordTimeMs") > 500, 3000);

        c.stopScreenRecord();
        untilHeard("onRecordCompleted ");
        // heard() strips the method name, leaving the file path as the first argument.
        String path = heard("onRecordCompleted").get(0);
        assertTrue(path.endsWith(".mp4") && new File(path).length() > 0);
        assertFalse(c.isScreenRecorderActivated());
    }

    /** Job 39: ExternalStartActivity answers on the caller's action; ExternalResetSession ends the class and reopens the caller. */
    @Test
    public void startReplyAndResetSession() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // REPLY_TO names the broadcast action on which the reply comes back.
        app.startActivity(new Intent(app, ExternalStartActivity.class).putExtra(ExternalStartActivity.REPLY_TO, "outside.REPLY")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitMs(100);
        Intent reply = shadowOf(app).getBroadcastIntents().stream().filter(i -> "outside.REPLY".equals(i.getAction())).findFirst().get();
        assertEquals("App running", reply.getStringExtra("message"));
        assertEquals(Uri.parse("package:" + host.PKG), reply.getData());
        // After replying, the activity must no longer be in front.
        assertFalse(host.topActivity() instanceof ExternalStartActivity);

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Host output is captured to see which app the reset reopens.
        host.out = new java.io.PrintStream(out, true);
        // Set by hand so the reset can be seen to clear it.
        Config.CanShare = true;
        app.startActivity(new Intent(app, ExternalResetSession.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitMs(700);
        assertFalse(Config.CanShare);
        assertTrue(out.toString().contains("[started outside the app]") && out.toString().contains(host.CLASS_APP));
    }

    /** Job 39: ExternalRequestPermissions asks again after an interruption, toasts a denial and asks again until all is granted, then finishes. */
    @Test
    public void requestPermissionsAsksAgainAfterADenial() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Denied up front, so the activity has to request the camera.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        app.startActivity(new Intent(app, ExternalRequestPermissions.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitMs(50);
        Activity asking = host.topActivity();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.CAMERA, asked[0]);
        // An interrupted request (no results) is asked again.
        asking.onRequestPermissionsResult(999, new String[0], new int[0]);
        // A new instance is expected on top after the delay, not the interrupted one.
        host.waitMs(1100);
        Activity interrupted = asking;
        asking = host.topActivity();
        assertTrue(asking instanceof ExternalRequestPermissions && asking != interrupted);
        // A denial shows the camera toast and opens yet another instance.
        asking.onRequestPermissionsResult(999, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.waitMs(1100);
        assertEquals(app.getString(com.rentevio.smartclass.teacher.R.string.toast_camera_permission_denied),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Activity again = host.topActivity();
        assertTrue(again instanceof ExternalRequestPermissions && again != asking);
        // Granted in the shadow first, so the permission check passes alongside the granted
        // result.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        again.onRequestPermissionsResult(999, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.waitMs(50);
        // With all granted, the activity finishes and leaves the top.
        assertFalse(host.topActivity() instanceof ExternalRequestPermissions);
    }

    /** Job 40: system audio from the outside system service goes to the PC while the projection shares sound. */
    @Test
    public void systemAudioFromTheSystemServiceReachesThePc() {
        // Audio is tested online with MainFragment showing, where SystemControler is registered.
        connect();
        waitUntil("MainFragment", () -> content() instanceof com.rentevio.ik.MainFragment, 5000);
        // Its receiver takes the app's own broadcasts only.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof SystemControler && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        host.broadcast(new Intent("com.rentevio.ik.SystemAudio.open"));
        waitUntil("audio data", () -> pc.audioBytes > 0, 5000);
        assertEquals(1, pc.count("MsgAudioPlayStart"));
        host.broadcast(new Intent("com.rentevio.ik.SystemAudio.close"));
        // The close broadcast must yield exactly one MsgAudioPlayStop.
        waitUntil("audio stop", () -> pc.count("MsgAudioPlayStop") == 1, 5000);
    }
}
