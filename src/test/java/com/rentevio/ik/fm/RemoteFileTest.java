package com.rentevio.ik.fm;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.rentevio.ik.MainFragment;
import com.rentevio.ik.MediaProjectionActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import jobs.AppTest;
import standin.Wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 17, a file sent to the PC: MainFragment's "resources" opens FileViewer, the picked file comes
 * back to MainFragment, which hands it to FileViewer.openToRemote; RemoteFile uploads it to the PC's
 * FTP server and asks the PC to open the uploaded copy.
 */
public class RemoteFileTest extends AppTest {

    @Test
    public void pickedDocumentIsUploadedThenOpenedOnThePc() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        byte[] data = new byte[200000];
        new Random(2).nextBytes(data);
        Files.write(new File(dir, "教案 1.pdf").toPath(), data);
        File uploaded = new File(pc.dir, "教案 1.pdf");
        uploaded.delete();

        connect();
        waitUntil("the main content", () -> content() instanceof MainFragment, 5000);
        // Going online may ask for the screen projection: the teacher declines it.
        for (int i = 0; i < 100 && !(host.topActivity() instanceof MediaProjectionActivity); i++) {
            host.waitMs(20);
        }
        if (host.topActivity() instanceof MediaProjectionActivity) {
            host.answer(Activity.RESULT_CANCELED, null);
        }
        waitUntil("the main screen", () -> host.topActivity() == main, 5000);
        host.tap(host.find("resources"));
        waitUntil("the file viewer", () -> host.topActivity() instanceof FileViewer, 5000);
        host.tap(host.findText("教案 1.pdf"));
        waitUntil("the PC opening it", () -> pc.lastOpenedUrl != null, 10000);

        assertEquals("ftp://" + Wire.PC.getHostAddress() + ":" + pc.ftpPort + "/" + Uri.encode("教案 1.pdf"), pc.lastOpenedUrl);
        assertArrayEquals(data, Files.readAllBytes(uploaded.toPath()));
    }
}
