/*
 * Wraps a MediaCodec that decodes a video track straight to a Surface, driven by the caller one
 * step at a time. The constructor reads size, duration and frame rate from the track format, then
 * creates and configures a decoder. start() must run before feedBuffer() and decodeVideo().
 * feedBuffer() queues one compressed packet or END_OF_STREAM without blocking. decodeVideo() waits
 * briefly for an output index, which the caller passes to render(). stop() releases the codec and
 * zeroes the cached size and positions.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class HVDecoder {
    private MediaCodec decoder;
    private MediaFormat mediaFormat;
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo info;
    private int videoWidth, videoHeight;
    /**
     * Timestamp of the last packet queued, not of the last frame shown.
     */
    private long currentPositionUs;
    /**
     * 0 when the format has no duration.
     */
    private long durationUs;
    private float frameRate;
    /**
     * Returned by decodeVideo() once an output buffer carries END_OF_STREAM, kept apart from
     * MediaCodec's negative INFO_ codes.
     */
    public static final int DECODE_OVER = -1000;

    public HVDecoder(MediaFormat mediaFormat, Surface surface) throws Exception {
        this.mediaFormat = mediaFormat;
        this.videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        this.videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // The frame rate may be stored as a float or an int; getFloat throws on an int entry,
            // so the integer is read instead.
            try {
                this.frameRate = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                this.frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        } else {
            this.frameRate = 0;
        }

        String mime = this.mediaFormat.getString(MediaFormat.KEY_MIME);
        // Falls back to createDecoderByType when no specific decoder is found.
        MediaCodecInfo mediaCodecInfo = CodecUtil.findDecoder(mime);
        try {
            if (mediaCodecInfo != null) {
                decoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                decoder.configure(this.mediaFormat, surface, null, 0);
                Log.i(getClass().getSimpleName(), "Using codec : " + mediaCodecInfo.getName());
            } else {
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(this.mediaFormat, surface, null, 0);
            }
        } catch (Exception e) {
            // The caller gets no decoder to release, so a codec that failed to configure goes here.
            if (decoder != null) {
                decoder.release();
            }
            throw e;
        }
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getCurrentPositionUs() {
        return currentPositionUs;
    }

    public float getFrameRate() {
        return frameRate;
    }


    public void start() {
        decoder.start();
        // This legacy array is used for every input on all API levels.
        inputBuffers = decoder.getInputBuffers();
        info = new MediaCodec.BufferInfo();
    }

    /**
     * @return number of bytes queued, -1 when end of stream was queued or the packet was empty, 0 if no input buffer was free
     */
    public int feedBuffer(byte[] buf, int offset, int size, long pts) {
        if (size == 0) return -1; // nothing to queue: the caller is done with the packet
        int result = 0;
        // Non-blocking: with no free input buffer it returns 0, and the caller must retry the same
        // packet.
        int inIndex = decoder.dequeueInputBuffer(0L);
        if (inIndex >= 0) {
            // A negative size means end of stream.
            if (size < 0) {
                decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                result = -1;

            } else {
                ByteBuffer buffer = inputBuffers[inIndex];
                buffer.clear();
                buffer.put(buf, offset, size);
                buffer.flip();
                // After flip() the data starts at 0, so the offset is 0 and the length is size.
                decoder.queueInputBuffer(inIndex, 0, size, pts, 0);
                currentPositionUs = pts;
                result = size;
            }
        }
        return result;
    }

    public int decodeVideo() {
        // Waits up to 10 ms. A non-negative result is an output index for render(); negative
        // results are MediaCodec INFO_ codes or DECODE_OVER.
        int outIndex = decoder.dequeueOutputBuffer(info, 10000);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(getClass().getSimpleName(), "INFO_OUTPUT_BUFFERS_CHANGED");
                // The result is unused because frames go to the surface, not through buffer
                // arrays.
                decoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(getClass().getSimpleName(), "Format changed, new format " + decoder.getOutputFormat());
                break;
            default:
                break;
        }
        // Checked after every dequeue, so a buffer flagged END_OF_STREAM yields DECODE_OVER
        // instead of its index.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(getClass().getSimpleName(), "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return DECODE_OVER;
        }
        return outIndex;
    }

    public void render(int outIndex) {
        // Passing true renders the frame to the configured surface as the buffer returns to the
        // codec.
        decoder.releaseOutputBuffer(outIndex, true);
    }

    public void stop() {
        // Releases the codec without calling stop(); this object cannot decode afterwards.
        decoder.release();
        videoWidth = 0;
        videoHeight = 0;
        currentPositionUs = durationUs = 0L;
    }
}
