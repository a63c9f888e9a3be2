package com.rentevio.ik.ws;

import android.net.Uri;

import com.rentevio.ik.Config;
import com.rentevio.ik.fm.FileUtil;
import com.zenlatec.net.INetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server through which the PC fetches the tablet's files (RemoteControlService runs it while
 * online). It listens on all interfaces, since the PC reaches it over the LAN, and serves only the
 * files handed out by getURL, with byte ranges for media seeking.
 */
public class WebServer extends NanoHTTPD {
    /**
     * Non-final so it can be changed at runtime, like Config's ports.
     */
    public static int PORT = 37374;

    private static final Set<String> sharedPaths = Collections.synchronizedSet(new HashSet<String>());

    public WebServer() {
        super(PORT);
    }

    /**
     * The URL of a local file on this device's LAN address, e.g. http://192.168.1.20:37374/sdcard/a.mp4
     */
    public static String getURL(File file) {
        String path = file.getAbsolutePath();
        sharedPaths.add(path);
        INetworkUtils network = Config.getNetworkUtils();
        String ip = network != null ? network.getLocalIP() : null;
        return "http://" + (ip != null ? ip : "127.0.0.1") + ":" + PORT + Uri.encode(path, "/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        if (!sharedPaths.contains(file.getAbsolutePath()) || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        String mime = FileUtil.getMIMEType(file.getName());
        if (mime.endsWith("/*")) {
            mime = "application/octet-stream";
        }
        long length = file.length();
        long start = 0;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            try {
                String first = range.substring(6, range.indexOf('-'));
                start = first.isEmpty() ? 0 : Long.parseLong(first);
            } catch (RuntimeException e) {
                start = 0;
            }
        }
        if (start >= length && length > 0) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        try {
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < start) {
                skipped += in.skip(start - skipped);
            }
            Response response = newFixedLengthResponse(start > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    mime, in, length - start);
            if (start > 0) {
                response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
