package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.rentevio.media.HVEncoder;

import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input Surface (the camera frames drawn with GL); the work is done
 * by HVEncoder's surface mode, whose thread reports config and frames to the listener.
 */
public class SurfaceEncoder implements HVEncoder.OnMediaInfoListener {

    public interface OnCodecListener {
        /**
         * Output format; csd-0 (SPS) and csd-1 (PPS) are array-backed buffers.
         */
        void onCodecConfig(MediaFormat mediaFormat);

        /**
         * One encoded frame; the buffer is valid during the call only.
         */
        void onCodecData(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onCodecClose();
    }

    private final OnCodecListener listener;
    private final HVEncoder encoder;
    private final Surface inputSurface;
    private boolean running;

    public SurfaceEncoder(int width, int height, int bitrate, int frameRate, OnCodecListener listener) throws Exception {
        this.listener = listener;
        encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, width, height, frameRate, bitrate, this, true);
        encoder.configure();
        inputSurface = encoder.createInputSurface();
        encoder.start();
        running = true;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * A frame is about to be drawn into the input surface. The encoder thread polls for output on
     * its own, so nothing needs to be woken.
     */
    public void frameAvailableSoon() {
    }

    /**
     * Stops and releases the encoder and its surface, then reports onCodecClose.
     */
    public void shutdown() {
        if (running) {
            running = false;
            encoder.stop();
            inputSurface.release();
            listener.onCodecClose();
        }
    }

    @Override
    public void onReleaseBuffer(byte[] buffer) {
    }

    @Override
    public void onCodecConfig(MediaFormat mediaFormat) {
        copyToHeap(mediaFormat, "csd-0");
        copyToHeap(mediaFormat, "csd-1");
        listener.onCodecConfig(mediaFormat);
    }

    @Override
    public void onOutputEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        listener.onCodecData(encodedData, bufferInfo);
    }

    /**
     * Codec formats may hold direct buffers, which have no array(); the listener reads array().
     */
    private static void copyToHeap(MediaFormat format, String key) {
        ByteBuffer buffer = format.containsKey(key) ? format.getByteBuffer(key) : null;
        if (buffer != null && !buffer.hasArray()) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            format.setByteBuffer(key, ByteBuffer.wrap(bytes));
        }
    }
}
