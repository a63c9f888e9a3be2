package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.rentevio.core.ik.IExternalController;
import com.rentevio.ik.Config;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.ExternalControlService;
import com.rentevio.smartclass.teacher.IStudentControl;
import com.rentevio.smartclass.teacher.MiracastLiveActivity;
import com.rentevio.smartclass.teacher.RaceActivity;
import com.rentevio.smartclass.teacher.RandomActivity;
import com.rentevio.smartclass.teacher.ReviewActivity;
import com.rentevio.smartclass.teacher.utils.EtiantianUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs E: the students' service (StudentService on TCP 39128). */
public class StudentsTest extends AppTest {
    /** Not in class, as at a fresh start (these statics outlive a test in the shared JVM). */
    @Before
    public void notInClass() {
        Config.CanShare = false;
        ExternalControlService.SchoolId = ExternalControlService.TeacherId = ExternalControlService.ClassroomId = null;
    }

    private static IStudentControl sc() {
        return App.getStudentControl();
    }

    /** Online with the PC; the students' link comes up with it and loads the roster. */
    private void online() {
        connect();
        waitUntil("roster", () -> sc().isOnline() && sc().getStudents().size() == 5, 10000);
    }

    /** The outside app (the class platform) as it sets up a class through ExternalControlService. */
    private IExternalController inClass() throws Exception {
        IExternalController ext = host.outsideApp();
        ext.setSchoolInfo("sch1");
        ext.setUserInfo("t01", "Tan", null);
        ext.setClassInfo("c01", "Class 1", null);
        waitUntil("in class", () -> Config.CanShare, 2000);
        return ext;
    }

    private <T extends Activity> T open(Class<T> cls) {
        App.getApp().startActivity(new Intent(App.getApp(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(host.topActivity()), 3000);
        return cls.cast(host.topActivity());
    }

    /** Job 29: registration, the teacher's info, then roster, update, remove and clear reach the service and the grid. */
    @Test
    public void rosterReachesServiceAndGrid() {
        online();
        assertEquals("127.0.0.1", students.registeredId);
        assertEquals(EtiantianUtil.COURSE_ID, students.teacher.get("courseSession").getAsString());
        RecyclerView grid = (RecyclerView) open(ReviewActivity.class).findViewById(com.rentevio.smartclass.teacher.R.id.recyclerView);
        waitUntil("grid", () -> grid.getAdapter().getItemCount() == 5, 2000);
        students.update("s06", "Fay Qi", null, true);
        students.update("s01", null, null, false);
        waitUntil("enter and leave", () -> sc().getOnlineStudents().size() == 4 && grid.getAdapter().getItemCount() == 6, 3000);
        students.remove("s02");
        waitUntil("remove", () -> sc().getStudents().size() == 5 && grid.getAdapter().getItemCount() == 5, 3000);
        students.clearRoster();
        waitUntil("clear", () -> sc().getStudents().isEmpty() && grid.getAdapter().getItemCount() == 0, 3000);
    }

    /** Job 30: student tools go out as MsgSwitchButton and follow MsgSwitchButtonState; the service's error is shown. */
    @Test
    public void studentToolsFollowTheServiceState() {
        online();
        sc().toggleTest();
        sc().toggleLockScreen();
        sc().startDemonstrate("s03");
        waitUntil("state", () -> sc().isTestActivated() && sc().isLockScreenActivated() && sc().isDemonstrateActivated(), 3000);
        assertTrue(students.screensLocked);
        sc().toggleTest();
        sc().stopDemonstrate();
        waitUntil("closed", () -> !sc().isTestActivated() && !sc().isDemonstrateActivated(), 3000);
        assertTrue(sc().isLockScreenActivated());
        sc().startMiracastOne("s04"); // offline
        waitUntil("error toast", () -> "Student s04 is not online".equals(ShadowToast.getTextOfLatestToast()), 3000);
        sc().shutdownAllStudents();
        waitUntil("all off", () -> sc().getOnlineStudents().isEmpty(), 3000);
    }

    /** Job 31: a race opened and closed through the remote control's race tool; its results go to the class data listener and up as an .lpc file. */
    @Test
    public void raceResultsReachClassDataAndEventsServer() throws Exception {
        online();
        inClass();
        control().toggleRace(); // what the floating toolbar's race button does
        waitUntil("race open", () -> control().isRaceActivated(), 3000);
        host.waitMs(1600); // students answer 0.7 s apart
        control().toggleRace();
        waitUntil("results", () -> !heard("onClassData").isEmpty() && !web.uploads.isEmpty() && !control().isRaceActivated(), 5000);
        JSONObject event = new JSONObject(heard("onClassData").get(0));
        assertEquals("answer", event.getString("event_id"));
        assertEquals("t01", event.getString("teacher_id"));
        assertTrue(event.getJSONArray("students").length() > 0);
        String file = web.uploads.get(0).getName();
        assertTrue(file, file.matches("zrt_sch1_c01_" + EtiantianUtil.COURSE_ID + "_t01_event_\\d+\\.lpc"));
        // A caller of the upload hears the uploaded file's address.
        String[] heardUrl = new String[1];
        EtiantianUtil.uploadFile(EtiantianUtil.createEventFile("sch1", "c01", "t01", "{}"), url -> heardUrl[0] = url);
        waitUntil("upload answered", () -> heardUrl[0] != null && heardUrl[0].contains("/uploads/zrt_sch1_c01_"), 5000);
    }

    /** Job 31 (lock): the lock tool sends 301/302 and answers the service's 305 with the state. */
    @Test
    public void lockStateIsToldOnRequest() throws Exception {
        online();
        control().toggleLockScreen();
        waitUntil("locked", () -> students.screensLocked && control().isLockScreenActivated(), 3000);
        students.askLockState();
        waitUntil("answer", () -> students.count("MsgEtiantian") == 2, 3000);
        control().toggleLockScreen();
        waitUntil("unlocked", () -> !students.screensLocked, 3000);
    }

    /** Job 33: a student's screen opens the player, which decodes it; close stops it and the stream's end closes the player. */
    @Test
    public void studentScreenOpensAndCloses() {
        online();
        sc().startMiracastOneToN("s01");
        MiracastLiveActivity player = (MiracastLiveActivity) waitForTop(MiracastLiveActivity.class);
        int frames = students.miracastFrames;
        waitUntil("frames", () -> students.miracastFrames > frames + 5, 3000);
        host.tap(host.find("close"));
        waitUntil("player closed", () -> player.isFinishing() || player.isDestroyed(), 3000);
        assertFalse(students.tasks.get(13));
    }

    private Activity waitForTop(Class<?> cls) {
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(host.topActivity()), 3000);
        return host.topActivity();
    }

    /** Job 34: one student by a tap, several by select mode (a removed one drops out), each reviewed with an option as MsgReview. */
    @Test
    public void reviewOneAndSeveralStudents() {
        online();
        open(ReviewActivity.class);
        waitUntil("grid", () -> host.findText("Ana Li") != null, 2000);
        host.tap(host.findText("Ana Li"));
        host.waitMs(200);
        host.tap(((ViewGroup) host.find("listView")).getChildAt(0));
        waitUntil("review", () -> students.lastReview != null, 2000);
        assertEquals("[\"s01\"]", students.lastReview.get("studentIds").toString());
        host.longPress(host.findText("Ben Wu"));
        host.tap(host.findText("Chen Yu"));
        host.tap(host.findText("Eli Zhao"));
        students.remove("s05"); // a selected student leaves the roster, and the selection
        waitUntil("removed", () -> ((RecyclerView) host.find("recyclerView")).getAdapter().getItemCount() == 4, 2000);
        host.tap(host.find("review"));
        host.waitMs(200);
        host.tap(((ViewGroup) host.find("listView")).getChildAt(1));
        waitUntil("reviews", () -> students.count("MsgReview") == 2, 2000);
        assertEquals("[\"s02\",\"s03\"]", students.lastReview.get("studentIds").toString());
        assertEquals(1, students.lastReview.get("optionIndex").getAsInt());
    }

    /** Job 35: the race screen (opened by intent) shows the first to answer, and its stop hands the answers on. */
    @Test
    public void raceScreenShowsChampion() throws Exception {
        online();
        inClass();
        open(RaceActivity.class);
        host.tap(host.find("start"));
        waitUntil("champion", () -> shown("championName") && ((TextView) host.find("championName")).length() > 0, 3000);
        host.waitMs(1200); // everyone online has answered
        host.tap(host.find("start"));
        waitUntil("class data", () -> !heard("onClassData").isEmpty(), 2000);
        JSONObject event = new JSONObject(heard("onClassData").get(0));
        assertEquals(4, event.getJSONArray("students").length());
        assertEquals(2, students.count("MsgEtiantianRace"));
        waitUntil("the students' race stopped (the stop names its session)", () -> students.raceSession == 0, 2000);
    }

    /** Job 35: the random call screen (opened by intent) names an online student on stop. */
    @Test
    public void randomScreenCallsAnOnlineStudent() throws Exception {
        online();
        inClass();
        open(RandomActivity.class);
        host.tap(host.find("start"));
        host.waitMs(500);
        host.tap(host.find("start"));
        waitUntil("class data", () -> !heard("onClassData").isEmpty(), 2000);
        JSONObject event = new JSONObject(heard("onClassData").get(0));
        assertEquals("call", event.getString("event_id"));
        assertTrue(students.find(event.getString("student_id")).online);
        assertEquals(2, students.count("MsgEtiantianRandom"));
    }

    /** Jobs 36 and 32: Q&A from the picker's camera tile (first, then the newest photos): the photo's file Uri comes back, is cropped, compressed and sent. */
    @Test
    public void questionPhotoFromThePickerIsSent() throws Exception {
        online();
        // Two gallery photos a year apart: the camera tile comes first, then the newest.
        java.util.Calendar when = java.util.Calendar.getInstance();
        android.content.ContentResolver media = App.getApp().getContentResolver();
        for (int i = 0; i < 2; i++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, i == 0 ? "old.jpg" : "new.jpg");
            row.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            android.net.Uri uri = media.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            media.openOutputStream(uri).close();
            android.database.Cursor c = media.query(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            when.set(2023 + i, 2 - i, 1); // March 2023, February 2024
            new java.io.File(c.getString(0)).setLastModified(when.getTimeInMillis());
            c.close();
        }
        sc().gallery2QA();
        waitForTop(com.rentevio.smartclass.teacher.album.ImagePicker.class);
        host.waitMs(300);
        RecyclerView tiles = (RecyclerView) host.find("recyclerView");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) order.append(((TextView) tiles.getChildAt(i).findViewById(com.rentevio.smartclass.teacher.R.id.name)).getText()).append(' ');
        assertTrue(order.toString(), order.toString().matches("Camera new\\S* old\\S* "));
        host.tap(tiles.getChildAt(0));
        // The camera app's photo, which it writes where the app asked.
        java.io.File photo = new java.io.File(App.getApp().getCacheDir(), "photo.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        host.answer(Activity.RESULT_OK, new Intent().putExtra("file", photo.getPath()));
        Activity crop = waitForTop(com.soundcloud.android.crop.CropImageActivity.class);
        assertEquals("file", crop.getIntent().getData().getScheme());
        host.waitMs(500);
        host.tap(host.find("btn_done"));
        waitUntil("image sent", () -> students.qaImages == 1, 5000);
        waitUntil("Q&A closed", () -> !(host.topActivity() instanceof com.rentevio.smartclass.teacher.QAActivity), 2000);
    }

    /** Job 32: with no student online the service's error is shown and no Q&A screen opens. */
    @Test
    public void questionWithoutStudentsIsRefused() {
        online();
        sc().shutdownAllStudents();
        waitUntil("all off", () -> sc().getOnlineStudents().isEmpty(), 3000);
        sc().gallery2QA();
        waitUntil("error toast", () -> "No student is online".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertFalse(host.topActivity() instanceof com.rentevio.smartclass.teacher.QAActivity);
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Job 37: the student toolbar (off in this build: ENABLE_STOOLS) works when shown: tools toggle and follow the state. */
    @Test
    public void studentToolbarTogglesTools() throws Exception {
        online();
        Object tools = field(sc(), "sTools");
        java.lang.reflect.Method show = tools.getClass().getDeclaredMethod("show");
        show.setAccessible(true);
        show.invoke(tools);
        host.waitMs(100);
        host.tap(host.find("origin"));
        host.waitMs(300);
        View test = host.find("test");
        host.tap(test);
        waitUntil("test on", () -> test.isActivated() && Boolean.TRUE.equals(students.tasks.get(1)), 3000);
        host.tap(host.find("review"));
        waitForTop(ReviewActivity.class);
    }
}
