/*
 * Encodes raw PCM chunks into the given mime format, with the AAC-LC profile key set, on a
 * dedicated thread that drives a MediaCodec. The constructor finds and configures the codec.
 * start() launches run() and spins until that thread clears forceInputEOS. feedBuffer() adds
 * chunks to a synchronized list, and run() drains it one chunk at a time. stop() sets the flag
 * again, joins the thread, then stops and releases the codec. Results reach the caller only
 * through OnMediaInfoListener: each consumed chunk is handed back, one codec-config format goes
 * out before any encoded data, and each non-empty encoded buffer is passed on.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HAEncoder implements Runnable {
    private OnMediaInfoListener onMediaInfoListener;
    private MediaCodec encoder;
    private MediaFormat outputFormat;
    // Input buffer data
    private List<byte[]> dataList = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * Codec-owned input array fetched in start(). It is read only below Lollipop, where
     * getInputBuffer(int) is unavailable.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Same legacy role for output; run() refreshes it on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    // Running flag
    private Thread thread;
    /**
     * Starts true so start() can wait for run() to clear it. stop() sets it true again so run()
     * finishes the queued chunks and sends END_OF_STREAM. It is volatile because the caller and
     * encoder threads both read and write it.
     */
    private volatile boolean forceInputEOS = true;

    public HAEncoder(String mime, int sampleRate, int channelCount, int bitrate, OnMediaInfoListener onMediaInfoListener) throws Exception {

        this.onMediaInfoListener = onMediaInfoListener;
        // With no encoder for mime the constructor returns here, leaving outputFormat and encoder
        // null.
        MediaCodecInfo mediaCodecInfo = CodecUtil.findEncoder(mime);
        if (mediaCodecInfo == null) {
            return;
        }
        Log.i(getClass().getSimpleName(), "Using codec : " + mediaCodecInfo.getName() + " supporting " + mime);
        CodecUtil.listSupportedProfileLevels(mediaCodecInfo, mime);

        outputFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Allows a 16-frame input buffer: 1024 * 16 = 16384 bytes.
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getFrameSize() * 16);
        Log.i(getClass().getSimpleName(), "frame size = " + getFrameSize());

        encoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        if (encoder == null) {
            throw new RuntimeException("init encoder error!");
        }
        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + outputFormat);
        // Configured for encoding with no surface or crypto; the codec is started only in start().
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /** 返回被编码一帧的大小，用户应该每次提供这么多编码数据。*/
    // Aac Low Complexity profile has frame size fixed to 1024
    public int getFrameSize() {
        return 1024;
    }

    public void start() {
        // While a thread exists, a second start() does nothing.
        if (thread == null) {
            // Drops chunks left from an earlier run before the codec starts.
            dataList.clear();
            encoder.start();
            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();
            // Start encoding thread
            thread = new Thread(this);
            thread.start();
            // Wait until the encoding thread is running
            while (forceInputEOS) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * False as well once the encoding thread has ended on a codec error.
     */
    public boolean isEncoding() {
        // The thread is read once into t, so a concurrent stop() nulling the field cannot change
        // the check midway.
        Thread t = thread;
        return !forceInputEOS && t != null && t.isAlive();
    }

    /**
     * Chunks are dropped while not encoding.
     */
    public void feedBuffer(byte[] buffer) {
        if (isEncoding()) {
            // The array is queued by reference and comes back through onReleaseBuffer only after
            // run() has copied it into the codec, so the caller must not reuse it before then.
            dataList.add(buffer);
        }
    }

    public void stop() {
        if (thread != null) {
            // The thread sees this flag, encodes the chunks still queued, queues END_OF_STREAM
            // and exits once the codec has given it back. join() waits for that before the codec
            // is stopped and released.
            forceInputEOS = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
            if (encoder != null) {
                // A failing codec stop is printed and ignored so release() still runs.
                try {
                    encoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                encoder.release();
                encoder = null;
            }
        }
    }

    @Override
    public void run() {
        // Clearing the flag first releases the spin in start().
        forceInputEOS = false;
        MediaFormat audioFormat = null;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean inputEOS = false;
        boolean outputEOS = false;
        byte[] audioBuffer = null;
        // Read from the configured format so timestamps and rebuilt formats use the constructor's
        // values.
        int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Whether the codec config has been sent
        boolean hasSendCodecConfig = false;
        // Timestamp
        long numInputFrames = 0L;
        while (!outputEOS) {
            try {
                OnMediaInfoListener mil = this.onMediaInfoListener;
                // One chunk is held in audioBuffer until an input buffer frees up, so a dequeue
                // timeout does not lose it.
                if (audioBuffer == null && dataList.size() > 0) {
                    audioBuffer = dataList.remove(0);
                }
                // Once stop is requested and every queued chunk is in, an empty input buffer goes
                // out with END_OF_STREAM; the loop ends when the codec gives END_OF_STREAM back.
                boolean endInput = !inputEOS && forceInputEOS && audioBuffer == null;
                if (audioBuffer != null || endInput) {
                    // Waits up to 5 ms. On timeout the chunk stays held, and output is drained
                    // before the next try.
                    int inputBufIndex = encoder.dequeueInputBuffer(5000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf;
                        int sampleSize;
                        long presentationTimeUs;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            dstBuf = inputBuffers[inputBufIndex];
                        } else {
                            dstBuf = encoder.getInputBuffer(inputBufIndex);
                        }
                        if (endInput) {
                            Log.i(getClass().getSimpleName(), "saw input EOS.");
                            inputEOS = true;
                            sampleSize = 0;
                            presentationTimeUs = 0;
                            // The END_OF_STREAM buffer carries no data and timestamp 0.
                            dstBuf.clear();
                        } else {
                            dstBuf.clear();
                            // A chunk larger than the codec buffer makes put() throw, which ends
                            // the loop through the catch below.
                            dstBuf.put(audioBuffer);
                            dstBuf.flip();

                            // Timestamp of the first sample in this chunk, counting 2 bytes per
                            // sample per channel. Example: 4096-byte stereo chunks hold 1024
                            // samples each, so at 44100 Hz the second chunk gets 1024 * 1000000 /
                            // 44100 = 23219 us (integer division).
                            presentationTimeUs = numInputFrames * 1000000l / sampleRate;
                            sampleSize = audioBuffer.length;
                            int samples = sampleSize / channelCount / 2;
                            numInputFrames += samples;
                        }
                        // Send current frame to encoder
                        encoder.queueInputBuffer(inputBufIndex, dstBuf.position(), sampleSize, presentationTimeUs, endInput ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // Only a real chunk is handed back; the END_OF_STREAM pass has no array.
                        if (mil != null && audioBuffer != null) {
                            mil.onReleaseBuffer(audioBuffer);
                        }
                        audioBuffer = null;
                    }
                }
                // Process encoder output
                while (true) {
                    int outputBufIndex = 0;
                    // Non-blocking while input is still flowing. After END_OF_STREAM is queued,
                    // each call waits up to 5 ms, so the loop keeps draining until the codec
                    // echoes the flag.
                    int res = encoder.dequeueOutputBuffer(bufferInfo, inputEOS ? 5000 : 0);
                    if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        break;
                    } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = encoder.getOutputBuffers();
                        Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                        continue;
                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audioFormat = encoder.getOutputFormat();
                        Log.d(getClass().getSimpleName(), "encoder output format has changed to " + audioFormat);
                        continue;
                    } else if (res < 0) {
                        Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + res);
                        // Any other negative code is retried immediately.
                        continue;
                    } else {
                        outputBufIndex = res;
                        ByteBuffer outputBuffer;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            outputBuffer = outputBuffers[outputBufIndex];
                        } else {
                            outputBuffer = encoder.getOutputBuffer(outputBufIndex);
                        }
                        // Limits the view to this buffer's valid bytes for the listener and for
                        // the get() below.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // CSD
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                            if (mil != null) {
                                if (audioFormat != null) {
                                    mil.onCodecConfig(audioFormat);
                                } else {
                                    // With no output-format change seen, the format is rebuilt
                                    // from the constructor values, and the raw config bytes are
                                    // added as csd-0.
                                    MediaFormat mediaFormat = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                    byte[] bytes = new byte[bufferInfo.size];
                                    outputBuffer.get(bytes);
                                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(bytes));
                                    mil.onCodecConfig(mediaFormat);
                                }
                            }
                            // Config buffers are never forwarded to onOutputEncodedData.
                            hasSendCodecConfig = true;
                        } else {
                            // If encoded data arrives before any config buffer, a format without
                            // csd-0 is sent once, so onCodecConfig always precedes
                            // onOutputEncodedData.
                            if (!hasSendCodecConfig) {
                                if (mil != null) {
                                    if (audioFormat != null) {
                                        mil.onCodecConfig(audioFormat);
                                    } else {
                                        MediaFormat mediaFormat = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                        mil.onCodecConfig(mediaFormat);
                                    }
                                }
                                hasSendCodecConfig = true;
                            }
                            // Send encoded data to listener; the END_OF_STREAM buffer may be empty
                            if (mil != null && bufferInfo.size > 0) {
                                mil.onOutputEncodedData(outputBuffer, bufferInfo);
                            }
                        }
                    }
                    // Release encoder buffer
                    encoder.releaseOutputBuffer(outputBufIndex, false);
                    // END_OF_STREAM ends both loops, which lets stop()'s join() return.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(getClass().getSimpleName(), "reached end of stream");
                        outputEOS = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any codec error ends the thread. isEncoding() then returns false, and later
                // feedBuffer() calls drop their chunks; stop() still joins and releases.
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Every callback runs on the encoder thread.
     */
    public interface OnMediaInfoListener {
        /**
         * Receives each input array after its bytes are in the codec.
         */
        void onReleaseBuffer(byte[] data);

        void onCodecConfig(MediaFormat mediaFormat);

        /**
         * The buffer spans bufferInfo.offset to offset + size. It goes back to the codec right
         * after this returns, so its data must be copied during the call.
         */
        void onOutputEncodedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }
}
