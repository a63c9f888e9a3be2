package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes an already encoded H.264 stream to an MP4 file, starting at the first key frame, with
 * times counted from that frame.
 */
public class MediaRecorder {

    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoTrack = -1;
    private boolean started;
    private long firstPts = -1;
    private long lastPts = -1;

    public MediaRecorder(File file) throws IOException {
        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * The encoder's output format, with csd-0 and csd-1.
     */
    public synchronized void setupVideoTrack(MediaFormat format) {
        videoTrack = muxer.addTrack(format);
    }

    public synchronized void start() {
        muxer.start();
        started = true;
    }

    /**
     * Writes one encoded frame. The buffer's position and limit are left as they were.
     */
    public synchronized void feedVideoBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (!started || videoTrack < 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (firstPts < 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                return;
            }
            firstPts = bufferInfo.presentationTimeUs;
        }
        long pts = bufferInfo.presentationTimeUs - firstPts;
        if (pts < lastPts) {
            return; // the muxer refuses times going back
        }
        ByteBuffer data = buffer.duplicate();
        info.set(data.position(), data.remaining(), pts, bufferInfo.flags);
        muxer.writeSampleData(videoTrack, data, info);
        lastPts = pts;
    }

    /**
     * Finishes the file; a file without frames is left unplayable.
     */
    public synchronized void stop() {
        if (started) {
            started = false;
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        muxer.release();
    }

    /**
     * Length of the recorded video in milliseconds.
     */
    public synchronized long getRecordTime() {
        return lastPts < 0 ? 0 : lastPts / 1000;
    }
}
