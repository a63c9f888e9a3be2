package com.rentevio.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * 录屏
 */
@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions", "SameParameterValue", "ForLoopReplaceableByForEach"})
public final class ScreenRecorder implements ScreenStream.OnStreamListener {

    // Lazily created single instance. The null check is repeated inside the class lock so two
    // threads cannot both construct it.
    private static ScreenRecorder screenRecorder;

    private final int frameRate = 15; // 帧率
    // Listeners sharing one ScreenStream, guarded by lock.
    private final List<Client> clients = new ArrayList<>(4);
    private final Object lock = new Object();
    private ScreenStream screenStream;
    private VideoSize size = VideoSize.ORIGINAL;
    private MediaFormat format;

    private ScreenRecorder() {
    }

    public static ScreenRecorder getInstance() {
        if (screenRecorder == null) {
            synchronized (ScreenRecorder.class) {
                if (screenRecorder == null) {
                    screenRecorder = new ScreenRecorder();
                }
            }
        }
        return screenRecorder;
    }

    /**
     * 设置视频尺寸
     *
     * @param size 视频尺寸（默认原始大小）
     */
    public void setVideoSize(VideoSize size) {
        this.size = size;
    }

    private synchronized void start(Context context, MediaProjection mediaProjection) {
        // Only the first listener creates the stream. Later listeners join it with its existing
        // size and bitrate, so setVideoSize takes effect only after every listener has stopped.
        // Synchronized with stop(boolean), which checks again that no listener has joined.
        if (screenStream == null && isActivated()) {
            // H264编码的码率
            int bitrate = 2 * 1024 * 1000;
            screenStream = new ScreenStream(context, mediaProjection, frameRate, bitrate, this);
            // The constructor's 2,048,000 is replaced by 2048 per pixel of the shorter output
            // side, so 1080 gives 2,211,840. This reads screenStream, so it must follow the
            // assignment.
            bitrate = 2 * 1024 * Math.min(getWidth(), getHeight());
            if (size == VideoSize.MAX_1080P) { // 最大1080P
                screenStream.setMaxSize(1920, 1080);
                // Recomputed after the limit so the bitrate follows the reduced size. For example,
                // 720 gives 1,474,560.
                bitrate = 2 * 1024 * Math.min(getWidth(), getHeight());
            } else if (size == VideoSize.MAX_720P) { // 最大720P
                screenStream.setMaxSize(1280, 720);
                bitrate = 2 * 1024 * Math.min(getWidth(), getHeight());
            } else if (size == VideoSize.MAX_480P) { // 最大480P
                screenStream.setMaxSize(854, 480);
                bitrate = 2 * 1024 * Math.min(getWidth(), getHeight());
            } else if (size == VideoSize.MAX_720P_LOW_QUALITY) { // 低品质
                // Limited to 720p like MAX_720P, at a fixed 512,000.
                screenStream.setMaxSize(1280, 720);
                bitrate = 512 * 1000;
            }
            screenStream.setBitrate(bitrate);
            screenStream.start();
        }
    }

    private synchronized void stop(boolean cleanMediaProjection) {
        if (screenStream != null && !isActivated()) {
            screenStream.stop(cleanMediaProjection);
            screenStream = null;
            // The size resets to ORIGINAL, so it must be set again before the next start.
            size = VideoSize.ORIGINAL;
        }
    }

    /**
     * 开启录屏数据流
     *
     * @param context         Context
     * @param mediaProjection 录屏所需参数
     * @param l               监听
     */
    public void start(Context context, MediaProjection mediaProjection, OnStreamListener l) {
        synchronized (lock) {
            // Registering the same listener object twice is ignored. A listener joining a running
            // stream is started at the next key frame.
            for (Client client : clients) {
                if (client.listener == l) {
                    return;
                }
            }
            clients.add(new Client(l));
        }
        start(context, mediaProjection);
    }

    /**
     * 停止录屏数据流
     *
     * @param l              监听
     * @param cleanMediaProjection 是否要关闭MediaProjection
     */
    public void stop(OnStreamListener l, boolean cleanMediaProjection) {
        synchronized (lock) {
            for (Client client : clients) {
                // Only a listener that had received onStreamStarted is told the stream stopped.
                // Breaking right after the removal keeps the loop from going on over the changed
                // list.
                if (client.listener == l) {
                    clients.remove(client);
                    if (client.started) {
                        client.listener.onStreamStoped(this);
                        client.started = false;
                    }
                    break;
                }
            }
        }
        // The shared stream stops when the last listener leaves; stop(boolean) checks again, as
        // a listener may join in between.
        if (clients.size() == 0) {
            stop(cleanMediaProjection);
        }
    }

    /**
     * 停止屏幕录像数据流
     *
     * @param l 指定监听
     */
    public void stop(OnStreamListener l) {
        stop(l, true);
    }

    /**
     * 判断是否有监听者处于激活状态
     *
     * @return 是否处于激活状态
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isActivated() {
        boolean activated = false;
        synchronized (lock) {
            activated = clients.size() > 0;
        }
        return activated;
    }

    /**
     * 判断指定监听者是否是激活状态
     *
     * @param l 指定监听
     * @return 是否处于激活状态
     */
    public boolean isActivated(OnStreamListener l) {
        boolean activated = false;
        synchronized (lock) {
            for (Client client : clients) {
                if (client.listener == l) {
                    activated = true;
                    break;
                }
            }
        }
        return activated;
    }

    @Override
    public void onStreamStarted(MediaFormat format) {
        synchronized (lock) {
            // Kept so that listeners joining later can be sent the format along with their first
            // key frame.
            this.format = format;
            for (Client client : clients) {
                client.listener.onStreamStarted(this, format);
                client.started = true;
            }
        }
    }

    @Override
    public void onStreamData(byte[] buffer, int bufferOffset, int bufferSize, long pts, int flags) {
        synchronized (lock) {
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamData(this, buffer, bufferOffset, bufferSize, pts, flags);
                } else if (isKeyFrame(flags)) { // 如果是关键帧，并且当前监听状态为未开始
                    client.listener.onStreamStarted(this, format);
                    client.listener.onStreamData(this, buffer, bufferOffset, bufferSize, pts, flags);
                    client.started = true;
                }
            }
        }
    }

    @Override
    public void onStreamStoped() {
        synchronized (lock) {
            // started is cleared so listeners that remain restart at the next key frame of a new
            // stream.
            format = null;
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamStoped(this);
                    client.started = false;
                }
            }
        }
    }

    /**
     * 复制视频帧(关键帧则添加SPSPPS数据)
     *
     * @param src         数据
     * @param bufferFlags 数据类型
     * @param dist        数据目标缓存
     */
    public int copyWithHeader(byte[] src, int offset, int size, int bufferFlags, byte[] dist) {
        // dist must hold the SPS/PPS length plus size bytes. Only key frames get the header
        // prepended, and the return value is the number of bytes written.
        byte[] spspps = getSPSPPS();
        if (spspps != null && isKeyFrame(bufferFlags)) {
            System.arraycopy(spspps, 0, dist, 0, spspps.length);
            System.arraycopy(src, offset, dist, spspps.length, size);
            return spspps.length + size;
        } else {
            System.arraycopy(src, offset, dist, 0, size);
            return size;
        }
    }

    /**
     * 获取帧可能包含的SPS和PPS数据
     *
     * @return 帧数据
     */
    public byte[] getSPSPPS() {
        // Valid only while a stream runs. screenStream is null otherwise, and this throws
        // NullPointerException.
        return screenStream.getSPSPPS();
    }

    /**
     * 获取当前视频宽度
     *
     * @return 实际视频宽度
     */
    public int getWidth() {
        // Like getHeight and getBitrate, this needs a running stream.
        return screenStream.getOutputWidth();
    }

    /**
     * 获取当前视频高度
     *
     * @return 实际视频高度
     */
    public int getHeight() {
        return screenStream.getOutputHeight();
    }

    /**
     * 码率
     */
    public int getBitrate() {
        return screenStream.getBitrate();
    }

    /**
     * 帧率
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * 判断是否是关键帧
     *
     * @param flags flags
     * @return 是否是关键帧
     */
    public static boolean isKeyFrame(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    /**
     * 客户端，用于记录和跟踪单个开启了屏幕录像数据流的客户端
     */
    private static class Client {
        private boolean started; // 是否已经发送过首帧
        private OnStreamListener listener;

        Client(OnStreamListener l) {
            this.listener = l;
        }
    }

    /**
     * 屏幕录像数据流监听
     */
    public interface OnStreamListener {

        /**
         * 录屏流已开启回调
         *
         * @param format MediaFormat
         */
        void onStreamStarted(ScreenRecorder recorder, MediaFormat format);

        /**
         * 有帧数据的回调
         *
         * @param buffer         数据
         * @param bufferInfoFlag 数据类型
         */
        void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int size, long pts, int bufferInfoFlag);

        /**
         * 录屏流已停止回调
         */
        void onStreamStoped(ScreenRecorder recorder);
    }

    /**
     * 视频大小枚举
     */
    public enum VideoSize {
        ORIGINAL, // 原始大小
        MAX_1080P, // 最大1080p
        MAX_720P, // 最大720p
        MAX_480P, // 最大480p
        MAX_720P_LOW_QUALITY // 最大720p（低品质）
    }
}
