/*
 * Base of the package's transfers: a subclass supplies execute, and run wraps it so progress
 * becomes 100 only when execute returns without a cancel, while done is set after success, cancel
 * or failure alike. Subclasses call setTotalBytes, then copy, which reports 0 to 99 and stops on
 * cancel; the static helpers log in to FTP, pick free names and join paths.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file transfer run on its own thread (FileManager). Progress goes from 0 to 100; it reaches 100
 * only when the whole transfer succeeded. A failed or canceled task ends done below 100.
 */
public abstract class Task implements Runnable {
    private static final String TAG = Task.class.getSimpleName();
    /**
     * Shared by every task and atomic, so each instance gets a distinct id, the first being 1.
     */
    private static final AtomicLong lastId = new AtomicLong();

    private final long id = lastId.incrementAndGet();
    private volatile int progress;
    private volatile boolean canceled;
    private volatile boolean done;
    /**
     * Expected before copy; while it is zero, copy still moves bytes but leaves progress
     * unchanged.
     */
    private long total;
    private long transferred;

    @Override
    public final void run() {
        try {
            execute();
            // A cancel can let execute return normally, so this check keeps a canceled task below
            // 100.
            if (!canceled) {
                progress = 100;
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown; progress stays where copy left it.
            Log.e(TAG, "任务(id = " + id + ")失败", e);
        } finally {
            // In finally so isDone turns true on every outcome.
            done = true;
        }
    }

    protected abstract void execute() throws Exception;

    public long getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    protected void setTotalBytes(long total) {
        this.total = total;
    }

    /**
     * Copies until the end or a cancel; returns false when canceled. Progress stays below 100 here.
     */
    protected boolean copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while (!canceled && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            transferred += n;
            if (total > 0) {
                // Capped at 99 so that only run reports completion: 8192 of 10000 bytes gives 81,
                // and the last chunk gives 99.
                progress = (int) Math.min(99, transferred * 100 / total);
            }
        }
        return !canceled;
    }

    /**
     * Connects and logs in to the FTP server of an ftp://[user[:password]@]host[:port]/path Uri
     * (anonymous without user), in passive binary mode.
     */
    static FTPClient connect(Uri uri) throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);
        // Uri.getPort returns -1 when the URI names no port, which selects FTP.DEFAULT_PORT.
        ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
        String user = "anonymous";
        String password = "anonymous@";
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int i = userInfo.indexOf(':');
            // Only the first colon splits: 'u' gives an empty password, 'u:x:y' gives password
            // 'x:y'.
            user = i < 0 ? userInfo : userInfo.substring(0, i);
            password = i < 0 ? "" : userInfo.substring(i + 1);
        }
        // The reply code checked first is the greeting from connect; on refusal or failed login
        // the socket is closed before throwing.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
            String reply = ftp.getReplyString();
            disconnect(ftp);
            throw new IOException("FTP登录失败：" + reply);
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    static void disconnect(FTPClient ftp) {
        try {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "FTP断开失败", e);
        }
    }

    /**
     * "a.txt" when free, else "a(1).txt", "a(2).txt"...
     */
    static String uniqueName(String name, Collection<String> taken) {
        if (!taken.contains(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, so '.cfg' becomes '.cfg(1)'.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + ext;
            if (!taken.contains(candidate)) {
                return candidate;
            }
        }
    }

    static String join(String directory, String name) {
        if (directory == null || directory.isEmpty()) {
            return "/" + name;
        }
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }
}
