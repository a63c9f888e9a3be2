/*
 * Starts WebServer on a free loopback port and checks three cases: a file published through getURL
 * is served whole, the same file is served for a byte range, and a path never published gets 404.
 * WebServer.PORT is a static field, so the test sets it before start and puts the default back in
 * finally.
 */
package com.rentevio.ik.ws;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the response body to the end of the stream, 4096 bytes at a time. try-with-resources
     * closes the stream even when reading fails.
     */
    private static byte[] read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void servesHandedOutFilesWithRangesOverLoopback() throws Exception {
        int defaultPort = WebServer.PORT;
        // Binding port 0 lets the system choose a free loopback port. The socket is closed when
        // the try block ends so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WebServer.PORT = socket.getLocalPort();
        }
        byte[] data = new byte[1000];
        // Each byte holds its own index cast to a byte, so any range can be checked against a copy
        // of the array.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The folder name is not ASCII and the file name contains a space, so getURL has to
        // produce a URL that still resolves to this file.
        File file = new File(tmp.newFolder("课件"), "clip 1.mp4");
        Files.write(file.toPath(), data);
        File other = tmp.newFile("other.txt");

        WebServer server = new WebServer();
        server.start();
        try {
            // Offline there is no LAN address: the URL names this machine.
            String url = WebServer.getURL(file);
            assertTrue(url, url.startsWith("http://127.0.0.1:" + WebServer.PORT + "/"));

            HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(data, read(whole));

            HttpURLConnection tail = (HttpURLConnection) new URL(url).openConnection();
            // "bytes=600-" has no end, so it runs to the last byte: 600 through 999 of 1000, which
            // is 400 bytes with status 206.
            tail.setRequestProperty("Range", "bytes=600-");
            assertEquals(206, tail.getResponseCode());
            assertEquals("bytes 600-999/1000", tail.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 600, 1000), read(tail));

            // A file never handed out through getURL is not served.
            HttpURLConnection hidden = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.PORT + other.getAbsolutePath()).openConnection();
            assertEquals(404, hidden.getResponseCode());
        } finally {
            // The server is stopped and PORT restored even when an assertion above fails.
            server.stop();
            WebServer.PORT = defaultPort;
        }
    }
}
