/*
 * Records the screen and microphone into one MP4 in mediaDir through a MediaMuxer. start creates
 * the muxer and starts both recorder singletons with this object as their listener. Each
 * onStreamStarted adds its own track, and whichever callback comes second starts the muxer. Video
 * writing begins at the first key frame, and audio is dropped until then. Pause and resume are
 * requests that the video callback applies at frame boundaries, while audio follows the video's
 * paused state. Each stream subtracts its paused time from later timestamps. All muxer state is
 * touched only under lock.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;

import com.rentevio.common.utils.Util;
import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediaRecorder implements ScreenRecorder.OnStreamListener, AudioRecorder.OnStreamListener {
    private final File mediaDir;
    /**
     * running makes repeated start and stop calls no-ops. pauseRequest is set by callers and read
     * in the recorder callbacks.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean pauseRequest = new AtomicBoolean(false);

    private File mediaFile;
    private MediaMuxer mediaMuxer;

    private final Object lock = new Object();
    private boolean muxerStarted;
    private boolean muxerWritable;
    /**
     * -1 marks a track not yet added, and a base timestamp not yet taken; each base is subtracted
     * from incoming pts, in microseconds.
     */
    private int vidioTrack = -1;
    private int audioTrack = -1;
    private long videoPresentationTimeUs = -1L;
    private long audioPresentationTimeUs = -1L;
    private boolean videoPaused;
    private boolean audioPaused;
    private long videoPausedPTS;
    private long audioPausedPTS;
    /**
     * The last written video timestamp relative to the first key frame; stop resets it to 0.
     */
    private long pts;
    private Listener listener;

    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    MediaRecorder(File mediaDir) {
        this.mediaDir = mediaDir;
    }

    File getMediaFile() {
        return mediaFile;
    }

    /**
     * Returns silently, without storing the listener, if a recording is already running or
     * mediaDir cannot be created. mediaFile is kept after stop, so getMediaFile still returns the
     * last recording.
     */
    void start(Context context, MediaProjection projection, Listener l) throws Exception {
        if (running.get()) {
            return;
        }

        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            return;
        }

        running.set(true);
        listener = l;
        mediaFile = new File(mediaDir, Util.addDateTime(null)+".mp4");
        mediaMuxer = new MediaMuxer(mediaFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        AudioRecorder.getInstance().start(this);
        ScreenRecorder.getInstance().start(context, projection, this);
    }

    long getPts() {
        return pts;
    }

    boolean isPaused() {
        return this.videoPaused;
    }

    void pause() {
        // Ignored until the first key frame has made the muxer writable. Even then, the pause only
        // takes effect at the next non-key video frame.
        if (running.get() && muxerWritable) {
            pauseRequest.set(true);
        }
    }

    void resume() {
        if (running.get() && muxerWritable) {
            pauseRequest.set(false);
        }
    }

    void stop() {
        if (running.get()) {
            running.set(false); // 标记结束
            pauseRequest.set(false); // 取消暂停
            ScreenRecorder.getInstance().stop(this, false);
            AudioRecorder.getInstance().stop(this);
            // The recorders are stopped before the muxer. MediaMuxer.stop throws if the muxer
            // never started, for example when only one track was added; that is caught so that
            // release and the full state reset below still happen.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaMuxer.release();
                mediaMuxer = null;
            }
            vidioTrack = -1;
            audioTrack = -1;
            videoPresentationTimeUs = -1L;
            audioPresentationTimeUs = -1L;
            videoPaused = false;
            audioPaused = false;
            muxerWritable = false;
            muxerStarted = false;
            pts = 0L;
        }
    }

    @Override
    public void onStreamStarted(ScreenRecorder recorder, MediaFormat format) {
        synchronized (lock) {
            if (vidioTrack == -1) {
                vidioTrack = mediaMuxer.addTrack(format);
            }
            // The muxer can start only after both tracks exist, so this check runs in both
            // onStreamStarted callbacks.
            if (!muxerStarted && vidioTrack >= 0 && audioTrack >= 0) {
                mediaMuxer.start();
                muxerStarted = true;
                notyfyStarted();
            }
        }
    }

    @Override
    public void onStreamData(ScreenRecorder recorder, byte[] data, int offset, int length, long pts, int flags) {
        synchronized (lock) {
            boolean isKeyFrame = ScreenRecorder.isKeyFrame(flags);
            if (!muxerStarted) {
                return; // muxer 没有启动
            }

            // The first key frame sets the video base. Example: a key frame at 5,000,000 us is
            // written at 0, and the next frame at 5,033,000 is written at 33,000.
            if (!muxerWritable && isKeyFrame) {
                muxerWritable = true; // 找到第一个视频关键帧，启动 muxer 写入
                videoPresentationTimeUs = pts;
            }

            if (!muxerWritable) {
                return; // muxer 不可写
            }

            // Pausing happens only on a non-key frame and resuming only on a key frame, so each
            // resumed segment starts decodable. Example: with a base of 5,000,000, a pause at
            // 10,000,000 and a resume at 14,000,000, the base becomes 9,000,000 and the resumed
            // frame is written at 5,000,000.
            if (isKeyFrame) { // 重设时间戳
                if (videoPaused && !pauseRequest.get()) {
                    videoPaused = false; // 恢复视频
                    videoPresentationTimeUs += (pts - videoPausedPTS);
                    notyfyResume();
                }
            } else { // 在非关键帧处暂停录制
                if (!videoPaused && pauseRequest.get()) {
                    videoPaused = true; // 设置标志
                    videoPausedPTS = pts;
                    notyfyPaused();
                }
            }

            if (videoPaused) {
                return;
            }

            this.pts = (pts - videoPresentationTimeUs);
            videoInfo.set(offset, length, this.pts, flags);
            mediaMuxer.writeSampleData(vidioTrack, ByteBuffer.wrap(data, offset, length), videoInfo);
        }
    }

    @Override
    public void onStreamStoped(ScreenRecorder recorder) {
        synchronized (lock) {
            // Only video stop is reported, and only if the muxer had started; audio stop does
            // nothing.
            if (muxerStarted) {
                notyfyStoped();
            }
        }
    }

    @Override
    public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
        synchronized (lock) {
            if (audioTrack == -1) {
                audioTrack = mediaMuxer.addTrack(format);
            }
            if (!muxerStarted && vidioTrack >= 0 && audioTrack >= 0) {
                mediaMuxer.start();
                muxerStarted = true;
                notyfyStarted();
            }
        }
    }

    @Override
    public void onStreamData(AudioRecorder recorder, byte[] data, int offset, int length, long pts, int flags) {
        synchronized (lock) {
            if (!muxerStarted || !muxerWritable) {
                return;
            }

            // Audio takes its own base from its first sample after video becomes writable.
            if (audioPresentationTimeUs == -1L) {
                audioPresentationTimeUs = pts;
            }

            // The sample that sees video paused is still written; later ones are dropped. On
            // resume, the base moves by the gap since that sample. Example: paused at raw
            // 8,000,000 and resumed at 12,000,000 moves the base by 4,000,000, and the resuming
            // sample itself is not written.
            if (!audioPaused) {
                long this_pts = (pts - audioPresentationTimeUs);
                audioInfo.set(offset, length, this_pts, flags);
                mediaMuxer.writeSampleData(audioTrack, ByteBuffer.wrap(data, offset, length), audioInfo);
                if (videoPaused) {
                    audioPaused = true;
                    audioPausedPTS = audioPresentationTimeUs + this_pts;
                }
            } else if (!videoPaused) {
                audioPaused = false;
                audioPresentationTimeUs += (pts - audioPausedPTS);
            }
        }
    }

    @Override
    public void onStreamStoped(AudioRecorder recorder) {

    }

    private void notyfyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void notyfyPaused() {
        if (listener != null) {
            listener.onPaused();
        }
    }

    private void notyfyResume() {
        if (listener != null) {
            listener.onResume();
        }
    }

    private void notyfyStoped() {
        if (listener != null) {
            listener.onStoped();
        }
    }

    /**
     * Every callback runs on a recorder callback thread while lock is held.
     */
    interface Listener {
        void onStarted();

        void onPaused();

        void onResume();

        void onStoped();
    }
}
