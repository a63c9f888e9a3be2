package com.rentevio.ik.fm;

import android.net.Uri;
import android.util.Log;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.ws.WebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A local file opened on the PC. open() works on a thread of its own: it uploads the file to the
 * PC's FTP server (MsgServerInfo.ftpUrl) and then asks the PC to open the uploaded copy with
 * MsgOpenURL (its ftp URL; image or document by suffix). When the PC offers no FTP server, the
 * URL of the tablet's WebServer (run by RemoteControlService for admin apps) is sent instead.
 * An upload stays valid for EXPIRY_TIME: checkAndOpen opens the same file (path, size and time)
 * again without uploading it again.
 */
public class RemoteFile {
    private static final String TAG = RemoteFile.class.getSimpleName();
    private static final long EXPIRY_TIME = 30 * 60 * 1000L;
    private static final List<RemoteFile> opened = new ArrayList<>();

    private final File file;
    private final long fileId;
    private long openTime;
    private volatile String url;
    private volatile boolean closed;
    private volatile Task task;

    public static void checkAndOpen(File file) {
        RemoteFile remoteFile = new RemoteFile(file);
        synchronized (opened) {
            Iterator<RemoteFile> iterator = opened.iterator();
            while (iterator.hasNext()) {
                RemoteFile rf = iterator.next();
                if (rf.isExpired()) {
                    iterator.remove();
                } else if (rf.fileId == remoteFile.fileId && rf.url != null) {
                    rf.send(rf.url);
                    return;
                }
            }
            opened.add(remoteFile);
        }
        remoteFile.open();
    }

    public RemoteFile(File file) {
        this.file = file;
        this.fileId = (file.getAbsolutePath() + ':' + file.length() + ':' + file.lastModified()).hashCode();
    }

    public long getFileId() {
        return fileId;
    }

    public boolean isExpired() {
        return closed || (openTime > 0 && System.currentTimeMillis() - openTime > EXPIRY_TIME);
    }

    public void close() {
        closed = true;
        Task t = task;
        if (t != null) {
            t.cancel();
        }
    }

    public void open() {
        openTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = transfer();
                if (url != null && !closed) {
                    RemoteFile.this.url = url;
                    send(url);
                }
            }
        }, TAG).start();
    }

    private String transfer() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        String ftpServer = remoteControl != null ? remoteControl.getRemoteDeviceFtpServer() : null;
        if (ftpServer != null) {
            Uri directory = Uri.parse(ftpServer);
            FtpUploadTask upload = new FtpUploadTask(Collections.singletonList(new XFile(Uri.fromFile(file), false)), directory, true);
            task = upload;
            upload.run();
            if (upload.getProgress() == 100) {
                return directory.buildUpon().appendPath(file.getName()).build().toString();
            }
            Log.e(TAG, "上传文件失败：" + file);
            return null;
        }
        if (remoteControl != null && Config.isAdmin()) {
            return WebServer.getURL(file);
        }
        Log.e(TAG, "无法打开文件：" + file);
        return null;
    }

    private void send(String url) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl == null) {
            return;
        }
        boolean image = FileUtil.contains(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY, FileUtil.getFileSuffix(file.getName()));
        remoteControl.sendMsgAsync(null, new MsgOpenURL(String.valueOf(fileId), url,
                image ? MsgOpenURL.RES_TYPE_IMAGE : MsgOpenURL.RES_TYPE_DOCUMENT));
    }
}
