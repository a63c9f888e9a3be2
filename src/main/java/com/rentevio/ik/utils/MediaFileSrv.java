/*
 * Serves a local file to a remote peer in chunks carried by MsgMediaPlayer messages. open() opens
 * the file read-only and announces its name and size with action 0. Each sendData(size) then sends
 * the next chunk with action 2, or action 3 at end of file. seekTo moves the shared read position
 * and acknowledges with action 4. All methods are synchronized on the one RandomAccessFile, and
 * each method but open does nothing until open has succeeded.
 */
package com.rentevio.ik.utils;

import android.support.annotation.NonNull;

import com.rentevio.ik.msg.MsgMediaPlayer;
import com.zenlatec.net.INetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 媒体文件服务
 */
public class MediaFileSrv {
    private INetworkUtils networkUtils;
    private File file;
    private RandomAccessFile source;
    /**
     * Reused across sendData calls and only ever grown, never shrunk.
     */
    private byte[] buffer;

    public MediaFileSrv(@NonNull INetworkUtils networkUtils, @NonNull File file) {
        this.networkUtils = networkUtils;
        this.file = file;
    }

    public synchronized void open() {
        if (source == null) {
            try {
                // If the file cannot be opened, the error is only logged, source stays null and no
                // announcement is sent.
                source = new RandomAccessFile(file, "r");
                MsgMediaPlayer msg = new MsgMediaPlayer();
                msg.action = 0;
                msg.fileName = file.getName();
                msg.fileSize = file.length();
                this.networkUtils.sendMsgAsync(null, msg);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            source = null;
        }
    }

    public synchronized void sendData(int size) {
        if (source != null) {
            if (buffer == null || buffer.length < size) {
                buffer = new byte[size];
            }
            try {
                MsgMediaPlayer msg = new MsgMediaPlayer();
                msg.action = 2;
                int len = this.source.read(buffer, 0, size);
                // At end of file the message keeps no data and only signals the end with action 3.
                if (len == -1) {
                    msg.action = 3; // 结束
                } else if (len == buffer.length) {
                    msg.setData(buffer);
                } else {
                    byte[] bytes = new byte[len];
                    System.arraycopy(buffer, 0, bytes, 0, len);
                    msg.setData(bytes);
                }
                this.networkUtils.sendMsgAsync(null, msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void seekTo(long offset) {
        if (this.source != null) {
            try {
                this.source.seek(offset);
                MsgMediaPlayer msg = new MsgMediaPlayer();
                msg.action = 4; // 响应 seek 请求
                this.networkUtils.sendMsgAsync(null, msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
