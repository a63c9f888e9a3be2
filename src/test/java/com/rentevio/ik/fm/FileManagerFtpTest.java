/*
 * Checks that FileManager's FTP download and upload tasks, run against a PcProgram server whose
 * files live in a temporary folder, end at full progress with a toast and put the right bytes at
 * the expected paths, and that rejected requests return task id 0. Each test gets a freshly
 * started PcProgram from setUp, which tearDown stops. runWithDialog links these parts: it shows
 * TaskDialogFragment for a task id, waits for the Task on a real clock, then advances the main
 * looper so the dialog's toast is posted before the test reads ShadowToast.
 */
package com.rentevio.ik.fm;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.PcProgram;
import standin.Wire;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileManager's FTP transfers against the classroom PC stand-in's FTP server (loopback 127.0.0.2), shown by TaskDialogFragment
 * in FileViewer (its OnTaskStateListener).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileManagerFtpTest {
    /**
     * Each test gets its own server root, download target and upload sources, all deleted after
     * the test, so files from one test never change another test's results.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcProgram pc;
    private File serverRoot;
    private String ftpRoot;

    @Before
    public void setUp() throws Exception {
        // Config is initialised with the Robolectric application before FileManager or any
        // activity is used in the test.
        com.rentevio.ik.Config.init(RuntimeEnvironment.getApplication(), "test", true);
        serverRoot = tmp.newFolder("server");
        pc = new PcProgram("PC", serverRoot);
        // ftpRoot is built only after start, from pc.ftpPort.
        pc.start(0, 0, 0, 0);
        // A path added to ftpRoot names a file under serverRoot; for example ftpRoot +
        // "/课件/lesson.pdf" is serverRoot/课件/lesson.pdf, which the download test depends on.
        ftpRoot = "ftp://" + Wire.PC.getHostAddress() + ":" + pc.ftpPort;
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so each server is stopped before the next setUp
        // starts a new one.
        pc.stop();
    }

    /**
     * Shows the task's progress dialog in a FileViewer and runs the main looper until the task ended
     * and the dialog polled it.
     */
    private Task runWithDialog(long taskId) throws Exception {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the dialog.
        FileViewer activity = Robolectric.buildActivity(FileViewer.class).setup().get();
        TaskDialogFragment.createBuilder(activity, activity.getSupportFragmentManager()).setTaskId(taskId).show();
        // Idling runs the queued show transaction, so the dialog is attached before the task is
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        Task task = FileManager.getInstance().findTask(taskId);
        // The transfer runs off the main thread and is checked every 20 ms for at most 20 seconds.
        // A task still running at the deadline is returned unchanged, so the assertions fail
        // instead of the test hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // idleFor moves the paused looper's clock ahead and fires any delayed posts due within 300
        // ms. The toast assertions depend on this step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return task;
    }

    @Test
    public void downloadsWithProgressAndKeepsExistingFiles() throws Exception {
        // A fixed seed gives the same 300000 bytes on every run, so a byte-for-byte comparison is
        // repeatable.
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        // The folder name is not ASCII, so the path must pass through Uri parsing and the FTP
        // request without damage.
        File remote = new File(serverRoot, "课件/lesson.pdf");
        assertTrue(remote.getParentFile().mkdirs());
        Files.write(remote.toPath(), data);
        File dir = tmp.newFolder("download");
        Uri source = Uri.parse(ftpRoot + "/课件/lesson.pdf");

        Task first = runWithDialog(FileManager.getInstance().downloadFile(source, dir));
        // Success shows as progress 100 and the download toast.
        // missingRemoteFileEndsWithoutSuccess expects neither.
        assertEquals(100, first.getProgress());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "lesson.pdf").toPath()));

        // A second download of the same name goes beside the first one.
        assertEquals(100, runWithDialog(FileManager.getInstance().downloadFile(source, dir)).getProgress());
        // The first lesson.pdf is left in place, and the second copy gets "(1)" inserted before
        // the extension.
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "lesson(1).pdf").toPath()));
    }

    @Test
    public void uploadsFilesAndFoldersIntoTheirSubdirectories() throws Exception {
        File photo = tmp.newFile("a.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        File notes = tmp.newFolder("notes");
        Files.write(new File(notes, "n.txt").toPath(), "note".getBytes("UTF-8"));
        List<XFile> sources = new ArrayList<>();
        // The second argument is false for this single file and true for the notes folder below.
        XFile picked = new XFile(Uri.fromFile(photo), false);
        // With an upload subdirectory the photo goes to incoming/Camera/a.jpg. The folder has none
        // and lands under its own name, incoming/notes/n.txt.
        picked.setUploadSubdirectory("Camera");
        sources.add(picked);
        sources.add(new XFile(Uri.fromFile(notes), true));

        // incoming does not exist on the server beforehand, so the assertions below also show that
        // the upload creates it.
        long id = FileManager.getInstance().uploadFiles(sources, new XFile(Uri.parse(ftpRoot + "/incoming"), true));
        assertEquals(100, runWithDialog(id).getProgress());
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(serverRoot, "incoming/Camera/a.jpg").toPath()));
        assertEquals("note", new String(Files.readAllBytes(new File(serverRoot, "incoming/notes/n.txt").toPath()), "UTF-8"));
    }

    @Test
    public void missingRemoteFileEndsWithoutSuccess() throws Exception {
        File dir = tmp.newFolder("download");
        long id = FileManager.getInstance().downloadFile(Uri.parse(ftpRoot + "/missing.bin"), dir);
        // A missing remote file still gets a nonzero id, so the failure appears only once the task
        // runs.
        assertNotEquals(0, id);
        Task task = runWithDialog(id);
        assertTrue(task.isDone());
        // Failure means progress other than 100, no toast and no local file named after the
        // source.
        assertNotEquals(100, task.getProgress());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "missing.bin").exists());
    }

    @Test
    public void rejectsOtherSchemesAndEmptySources() throws Exception {
        FileManager manager = FileManager.getInstance();
        File dir = tmp.newFolder("download");
        File file = tmp.newFile("a.txt");
        // An http source is refused outright with id 0, and uploadFile below refuses an http
        // target the same way.
        assertEquals(0, manager.downloadFile(Uri.parse("http://127.0.0.1/a.txt"), dir));
        assertEquals(0, manager.downloadFiles(Collections.singletonList(new XFile(Uri.parse(ftpRoot + "/a.txt"), false)),
                new XFile(Uri.parse(ftpRoot + "/dir"), true)));
        assertEquals(0, manager.uploadFile(file, Uri.parse("http://127.0.0.1/")));
        // An empty source list for uploadFiles returns 0 instead of starting a task.
        assertEquals(0, manager.uploadFiles(new ArrayList<XFile>(), new XFile(Uri.parse(ftpRoot), true)));
    }
}
