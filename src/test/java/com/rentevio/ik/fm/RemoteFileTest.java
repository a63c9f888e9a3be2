package com.rentevio.ik.fm;

import android.net.Uri;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import host.Host;
import standin.PcProgram;
import standin.Wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A local document sent to the PC (FileViewer.openToRemote, MainFragment's "resources"): the app
 * uploads it to the PC's FTP server and asks the PC to open the uploaded copy.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcProgram pc;
    private Host host;

    @Before
    public void setUp() throws Exception {
        pc = new PcProgram("PC", tmp.newFolder("pc"));
        pc.start(0, 0, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
        // The service and Config outlive the test: end the session here, not in the next test.
        IRemoteControl remote = Config.getRemoteControl();
        if (host != null && remote != null) {
            remote.disconnect();
            host.waitMs(300);
        }
        pc.stop();
    }

    @Test
    public void localDocumentIsUploadedThenOpenedOnThePc() throws Exception {
        host = Host.start();
        Config.REMOTE_DEVICE_PORT = pc.tcpPort;
        IRemoteControl remote = Config.getRemoteControl();
        remote.connect(Wire.PC.getHostAddress());
        for (int i = 0; i < 100 && !remote.isOnline(); i++) {
            host.waitMs(100);
        }
        assertTrue(remote.isOnline());

        byte[] data = new byte[200000];
        new Random(2).nextBytes(data);
        File doc = new File(tmp.newFolder("docs"), "教案 1.pdf");
        Files.write(doc.toPath(), data);
        FileViewer.openToRemote(Uri.fromFile(doc));
        for (int i = 0; i < 100 && pc.lastOpenedUrl == null; i++) {
            host.waitMs(100);
        }

        assertEquals("ftp://" + Wire.PC.getHostAddress() + ":" + pc.ftpPort + "/" + Uri.encode("教案 1.pdf"), pc.lastOpenedUrl);
        assertArrayEquals(data, Files.readAllBytes(new File(pc.dir, "教案 1.pdf").toPath()));
    }
}
