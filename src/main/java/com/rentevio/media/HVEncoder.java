/*
 * Encodes raw video frames, or frames drawn into a codec input surface, with an Android MediaCodec
 * running on a worker thread, and passes the compressed output and the stream format to a
 * listener. The constructor picks the encoder and builds the format. configure() hands that format
 * to the codec, and createInputSurface() may follow for surface input. start() then launches run()
 * and waits for it. Callers queue frames with feedBuffer() into a synchronized list that run()
 * drains into codec input buffers. stop() raises the volatile forceInputEOS flag, joins the
 * thread, then stops and releases the codec.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * run() is the body of the worker thread created in start(), and every listener callback is made
 * on that thread.
 */
public class HVEncoder implements Runnable{
    /**
     * onReleaseBuffer returns each fed array once its bytes are copied into the codec, in
     * byte-input mode only. onOutputEncodedData receives the codec's own buffer, with position and
     * limit set around the encoded bytes; that buffer is released right after the call.
     * onCodecConfig fires when a codec-config buffer arrives. If none has come by the first
     * encoded frame, it fires once just before that frame.
     */
    public interface OnMediaInfoListener {
        public void onReleaseBuffer(byte[] buffer);

        public void onOutputEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

        public void onCodecConfig(MediaFormat mediaFormat);
    }

    private OnMediaInfoListener onMediaInfoListener;

    private MediaCodec encoder;
    private MediaFormat outputFormat;
    /**
     * Written by feedBuffer() on the caller's thread and emptied by run() on the worker thread,
     * hence the synchronized wrapper.
     */
    private List<byte[]> dataList = Collections.synchronizedList(new LinkedList<byte[]>());
    private Thread thread;
    private ByteBuffer[] inputBuffers, outputBuffers;
    private boolean supportedYV12;
    /**
     * Does two jobs. It starts true so start() can wait until run() clears it, and stop() sets it
     * back to true to ask the loop to end.
     */
    private volatile boolean forceInputEOS = true;
    private volatile boolean inputFromSurface;

    public HVEncoder(String type, int width, int height, int framerate, int bitrate, OnMediaInfoListener inOnMediaInfoListener, boolean colorFormatSurface) throws Exception {
        this.onMediaInfoListener = inOnMediaInfoListener;
        // check whether device supports current mime
        MediaCodecInfo codecInfo = CodecUtil.findEncoder(type);
        // With no encoder for the mime type, or no usable color format, the constructor returns
        // without setting outputFormat or creating a codec.
        if (codecInfo == null) return;
        Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName() + //
                " supporting " + type);
        int colorFormat = CodecUtil.findSupportedColorFormat(codecInfo, type);
        if (colorFormat == 0) {
            return;
        }

        // Remembered so enableColorFormatYV12() can later switch to planar input only when the
        // codec lists it.
        supportedYV12 = CodecUtil.isSupportedColorFormat(codecInfo, type, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        CodecUtil.listSupportedProfileLevels(codecInfo, type);
        // Masking with ~0xf rounds both sizes down to a multiple of 16; for example, a height of
        // 1080 becomes 1072 and 720 stays 720. The format, and so the encoded picture, uses these
        // rounded sizes.
        int recommendedYValueStride = width & ~0xf;
        int recommendedSliceHeight = height & ~0xf;

        outputFormat = MediaFormat.createVideoFormat(type, recommendedYValueStride, recommendedSliceHeight);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The key-frame interval is given in seconds, so a sync frame is requested every five
        // seconds.
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        outputFormat.setInteger(MediaFormat.KEY_STRIDE, recommendedYValueStride);
        outputFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, recommendedSliceHeight);

        // Surface input replaces the chosen color format, so isColorFormatYV12() then returns
        // false and enableColorFormatYV12() does nothing.
        if (colorFormatSurface) {
            inputFromSurface = true;
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        }

        this.encoder = MediaCodec.createByCodecName(codecInfo.getName());
    }

    public HVEncoder(String type, int width, int height, int framerate, int bitrate, OnMediaInfoListener inOnMediaInfoListener) throws Exception {
        this(type, width, height, framerate, bitrate, inOnMediaInfoListener, false);
    }

    /**
     * Reads the color format currently in outputFormat, so the answer changes after a successful
     * enableColorFormatYV12().
     */
    public boolean isColorFormatYV12() {
        return outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * Only edits outputFormat, so it must be called before configure() for the codec to use it.
     */
    public void enableColorFormatYV12() {
        if (supportedYV12 && !inputFromSurface) {
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        }
    }

    public void configure() throws Exception {
        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + outputFormat);
        Log.d(getClass().getSimpleName(), "Using color format : " + CodecUtil.colorFormatName(outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)));
        // No output surface and no crypto; the encode flag makes the codec an encoder.
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * MediaCodec allows this only between configure() and start().
     */
    public Surface createInputSurface() {
        return encoder.createInputSurface();
    }

    /**
     * Does nothing while a worker thread exists. Leftover frames are cleared, and the codec's
     * buffer arrays are cached for the pre-Lollipop path in run().
     */
    public void start() {
        if (this.thread == null) {
            this.dataList.clear();
            encoder.start();
            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();
            thread = new Thread(this);
            thread.start();
            // wait until the encoding thread is running
            while (forceInputEOS) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * False as well once the encoding thread has ended on a codec error.
     */
    public boolean isEncoding() {
        // The field is read once, so a stop() that nulls it between the null check and isAlive()
        // cannot cause a NullPointerException.
        Thread t = thread;
        return !forceInputEOS && t != null && t.isAlive();
    }

    /**
     * Frames queue without limit while encoding and are dropped otherwise. The codec is told
     * inputDataSize bytes per frame, so each array should hold stride × sliceHeight luma bytes
     * followed by the chroma planes.
     */
    public void feedBuffer(byte[] buffer) {
        if (isEncoding()) {
            // The array itself is queued, not copied, so the caller must not refill it until
            // onReleaseBuffer hands it back.
            dataList.add(buffer);
        }
    }

    public void stop() {
        if (thread != null) {
            // In byte mode, the loop then drains the queued frames and waits for the codec's
            // end-of-stream, so join() can take as long as that takes.
            forceInputEOS = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared before the codec is stopped, so isEncoding() is false from here on.
            thread = null;
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when encoder.stop() threw, because that exception is caught above.
            encoder.release();
        }
    }

    /**
     * Splits a codec-config buffer at the first two four-byte start codes, 00 00 00 01. The first
     * part runs from the first start code up to the second, and the rest runs to the end of the
     * array; both keep their start codes. For example, 20 bytes with start codes at 0 and 12 give
     * parts of 12 and 8 bytes. Leading bytes before the first code are dropped, and any later
     * start codes stay inside the second part. Fewer than two start codes throws a
     * RuntimeException.
     */
    private static byte[][] splitSPSPPS(byte[] spspps) {
        int spsIndex = -1;
        int ppsIndex = -1;
        // the first start code marks the SPS, the second one the PPS
        for (int i = 0; i < spspps.length; i++) {
            // The i + 3 bound keeps the four-byte comparison inside the array; three-byte start
            // codes are not matched.
            if ((spspps[i] == 0) && (i + 3 < spspps.length) && (spspps[i + 1] == 0) && (spspps[i + 2] == 0) && (1 == spspps[i + 3])) {

                if (-1 == spsIndex) {
                    spsIndex = i;
                } else if (-1 == ppsIndex) {
                    ppsIndex = i;
                }
            }
        }
        byte[][] spspps2 = new byte[2][];
        if (spsIndex != -1 && ppsIndex != -1) {
            spspps2[0] = new byte[ppsIndex - spsIndex];
            System.arraycopy(spspps, spsIndex, spspps2[0], 0, spspps2[0].length);
            spspps2[1] = new byte[spspps.length - ppsIndex];
            System.arraycopy(spspps, ppsIndex, spspps2[1], 0, spspps2[1].length);
        } else {
            throw new RuntimeException("没有sps pps信息");
        }
        return spspps2;
    }

    /**
     * Uses the monotonic clock in milliseconds; only the frame-rate log uses it, so wall-clock
     * changes do not skew it.
     */
    private long currentTimeMillis() {
        return System.nanoTime() / (1000 * 1000);
    }

    @Override
    public void run() {
        // Clearing the flag here is the signal that releases the wait loop in start().
        forceInputEOS = false;
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        boolean configCodec = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat currentFormat = null;
        int frameRate = outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        int stride = outputFormat.getInteger(MediaFormat.KEY_STRIDE);
        int sliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        int strideSlide = stride * sliceHeight;
        // Size of one YUV 4:2:0 frame: the luma plane plus two chroma planes of half width and
        // half height. For a 1280 stride and 720 slice height, that is 921600 + 460800 = 1382400
        // bytes.
        int inputDataSize = strideSlide + 2 * (stride / 2) * sliceHeight / 2;
        long numInputFrames = 0, numOutputFrames = 0;
        long startTime = currentTimeMillis();
        byte[] inputData = null;
        ByteBuffer buffer, encodedData;
        int bufferIndex, outputBufIndex;
        // After stop() sets the flag, byte input runs until the frames still queued are encoded
        // and the codec gives END_OF_STREAM back; surface input runs one last pass.
        while (!sawOutputEOS) {
            try {
                // The codec is never told the stream has ended. In surface mode, the flag only
                // makes this pass the last one.
                if (forceInputEOS && inputFromSurface) {
                    Log.i(getClass().getSimpleName(), "saw input EOS.");
                    sawOutputEOS = true;
                }
                OnMediaInfoListener listener = this.onMediaInfoListener;
                // feed input data.
                if (!inputFromSurface) {
                    // read data
                    if (inputData == null && dataList.size() > 0) {
                        // One frame is taken at a time and held in inputData across passes until a
                        // codec input buffer is free.
                        inputData = dataList.remove(0);
                    }
                    // feed data; once stop is requested and no frame is left, an empty buffer goes
                    // in with the end-of-stream flag.
                    boolean endInput = !sawInputEOS && forceInputEOS && inputData == null;
                    if (inputData != null || endInput) {
                        // dequeue a buffer from encoder.
                        bufferIndex = encoder.dequeueInputBuffer(10000);
                        if (bufferIndex >= 0) {
                            // Before Lollipop, the arrays cached in start() are used; from
                            // Lollipop on, the codec is asked per index.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                buffer = inputBuffers[bufferIndex];
                            } else {
                                buffer = encoder.getInputBuffer(bufferIndex);
                            }
                            // The end-of-stream buffer carries no data.
                            int size = endInput ? 0 : inputDataSize;
                            int offset = 0;
                            long pts = 0;
                            if (endInput) {
                                Log.i(getClass().getSimpleName(), "saw input EOS.");
                                sawInputEOS = true;
                            } else {
                                // clear() sets the position to 0, so offset is 0. put() throws if
                                // the array is larger than the buffer, which ends the worker
                                // thread through the catch below.
                                buffer.clear();
                                offset = buffer.position();
                                buffer.put(inputData);
                                // The timestamp comes from the frame count, not the clock, in
                                // microseconds. At 15 fps, frame 30 gets 30 × 1000000 / 15 =
                                // 2000000.
                                pts = numInputFrames * 1000000 / frameRate;
                                ++numInputFrames;
                            }
                            encoder.queueInputBuffer(bufferIndex, offset, size, pts, endInput ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            // Not called for the end-of-stream buffer, since inputData is null
                            // then.
                            if (listener != null && inputData != null) {
                                listener.onReleaseBuffer(inputData);
                            }
                            inputData = null;
                        }
                    }
                    // read data and feed data end.

                    // before queue next input, read the output data first
                    while (true) {
                        // Drains every ready output before the next input. A timeout of 0 keeps
                        // feeding from blocking, and after end-of-stream has been queued a 10 ms
                        // wait lets the remaining output arrive. The loop ends on TRY_AGAIN_LATER
                        // or on the end-of-stream flag.
                        int lastBufIndex = encoder.dequeueOutputBuffer(bufferInfo, sawInputEOS ? 10000 : 0);
                        if (lastBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        } else if (lastBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Only the pre-Lollipop branch below reads this array.
                            outputBuffers = encoder.getOutputBuffers();
                            Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                        } else if (lastBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Once set, this format is handed to onCodecConfig instead of one
                            // built from outputFormat.
                            currentFormat = encoder.getOutputFormat();
                            Log.d(getClass().getSimpleName(), "encoder output format has changed to " + currentFormat);
                        } else if (lastBufIndex < 0) {
                            Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + lastBufIndex);
                        } else {
                            outputBufIndex = lastBufIndex;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                encodedData = outputBuffers[outputBufIndex];
                            } else {
                                encodedData = encoder.getOutputBuffer(outputBufIndex);
                            }
                            // Bounds the buffer to exactly bufferInfo.size bytes, so get() below
                            // and the listener see only encoded data.
                            encodedData.position(bufferInfo.offset);
                            encodedData.limit(bufferInfo.offset + bufferInfo.size);
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                                if (listener != null) {
                                    // No format change has been seen, so a format is built from
                                    // outputFormat's mime, its rounded width and height, frame
                                    // rate and bit rate, plus csd-0 and csd-1 from the config
                                    // bytes. The config buffer itself is never passed to
                                    // onOutputEncodedData.
                                    if (currentFormat == null) {
                                        MediaFormat newFormat = MediaFormat.createVideoFormat(//
                                                outputFormat.getString(MediaFormat.KEY_MIME),//
                                                outputFormat.getInteger(MediaFormat.KEY_WIDTH),//
                                                outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                        newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                        // take SPS and PPS from the codec config buffer
                                        {
                                            byte[] spspps = new byte[bufferInfo.size];
                                            encodedData.get(spspps);
                                            byte[][] spspps2 = splitSPSPPS(spspps);
                                            newFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spspps2[0]));
                                            newFormat.setByteBuffer("csd-1", ByteBuffer.wrap(spspps2[1]));
                                        }
                                        listener.onCodecConfig(newFormat);
                                    } else {
                                        listener.onCodecConfig(currentFormat);
                                    }
                                }
                                // Marks the config as delivered so the data branch does not send
                                // another.
                                configCodec = true;
                            } else {
                                // A data frame has arrived before any config buffer, so the
                                // listener gets a format without csd entries, or the codec's
                                // reported format.
                                if (!configCodec) {
                                    if (listener != null) {
                                        if (currentFormat == null) {
                                            MediaFormat newFormat = MediaFormat.createVideoFormat(//
                                                    outputFormat.getString(MediaFormat.KEY_MIME),//
                                                    outputFormat.getInteger(MediaFormat.KEY_WIDTH),//
                                                    outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                            newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                            newFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                            listener.onCodecConfig(newFormat);
                                        } else {
                                            listener.onCodecConfig(currentFormat);
                                        }
                                    }
                                    configCodec = true;
                                }
                                // Empty buffers are not forwarded but are still counted below.
                                if (listener != null && bufferInfo.size > 0) {
                                    listener.onOutputEncodedData(encodedData, bufferInfo);
                                }
                                ++numOutputFrames;
                                // Logs once every frameRate × 3 outputs, about every three seconds
                                // at the nominal rate; at 30 fps that is every 90 frames. The
                                // measured rate is frames × 1000 / elapsed ms.
                                if (numOutputFrames % (frameRate * 3) == 0) {
                                    Log.d(getClass().getSimpleName(), "numInputFrames " + numInputFrames + " numOutputFrames " + numOutputFrames + " actualFrameRate " + (numOutputFrames * 1000f / (currentTimeMillis() - startTime)));
                                }
                            }
                            // The listener has already returned here, so it must copy any bytes it
                            // keeps past the callback.
                            encoder.releaseOutputBuffer(outputBufIndex, false);
                            // Checked after the release so the last buffer is still returned to
                            // the codec. This ends both loops.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.i(getClass().getSimpleName(), "reached end of stream");
                                sawOutputEOS = true;
                                break;
                            }
                        }
                    }// while end
                } else {
                    // dequeue an output buffer from the encoder
                    int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        currentFormat = encoder.getOutputFormat();
                        Log.d(getClass().getSimpleName(), "encoder output format has changed to " + currentFormat);
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = encoder.getOutputBuffers();
                        Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                    } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // nothing to do
                    } else if (outputBufferIndex >= 0) {
                        outputBufIndex = outputBufferIndex;
                        // This path reads from the array cached in start(), or refreshed on
                        // BUFFERS_CHANGED, on every API level.
                        buffer = outputBuffers[outputBufIndex];
                        buffer.position(bufferInfo.offset);
                        buffer.limit(bufferInfo.offset + bufferInfo.size);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                            if (listener != null) {
                                if (currentFormat == null) {
                                    MediaFormat newFormat = MediaFormat.createVideoFormat(//
                                            outputFormat.getString(MediaFormat.KEY_MIME),//
                                            outputFormat.getInteger(MediaFormat.KEY_WIDTH),//
                                            outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                    newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                    newFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                    // take SPS and PPS from the codec config buffer
                                    {
                                        byte[] spspps = new byte[bufferInfo.size];
                                        buffer.get(spspps);
                                        byte[][] spspps2 = splitSPSPPS(spspps);
                                        newFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spspps2[0]));
                                        newFormat.setByteBuffer("csd-1", ByteBuffer.wrap(spspps2[1]));
                                    }
                                    listener.onCodecConfig(newFormat);
                                } else {
                                    // Frame rate and bit rate missing from the codec's format are
                                    // filled in from outputFormat. This changes currentFormat
                                    // itself, so later callbacks see them too.
                                    if (!currentFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                        currentFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                    }
                                    if (!currentFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                        currentFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                    }
                                    listener.onCodecConfig(currentFormat);
                                }
                            }
                            configCodec = true;
                        } else {
                            if (!configCodec) {
                                if (listener != null) {
                                    if (currentFormat == null) {
                                        MediaFormat newFormat = MediaFormat.createVideoFormat(//
                                                outputFormat.getString(MediaFormat.KEY_MIME),//
                                                outputFormat.getInteger(MediaFormat.KEY_WIDTH),//
                                                outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                        newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                        listener.onCodecConfig(newFormat);
                                    } else {
                                        listener.onCodecConfig(currentFormat);
                                    }
                                }
                                configCodec = true;
                            }
                            // Unlike the byte path, zero-size buffers are forwarded here as well.
                            if (listener != null) {
                                listener.onOutputEncodedData(buffer, bufferInfo);
                            }
                            // Frames arrive through the surface and are never counted on input, so
                            // both counters move with each output.
                            ++numInputFrames;
                            ++numOutputFrames;
                            if (numOutputFrames % (frameRate * 3) == 0) {
                                Log.d(getClass().getSimpleName(), " numOutputFrames " + numOutputFrames + " actualFrameRate " + (numOutputFrames * 1000f / (currentTimeMillis() - startTime)));
                            }
                        }
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a missing SPS/PPS, ends the thread: isEncoding() turns
                // false and stop() can still join and release.
                e.printStackTrace();
                break;
            }
        }
    }
}
