/*
 * Captures PCM from one audio source on a thread of its own and turns it into AAC through
 * HAEncoder, reporting to a single Callback. start builds the AudioRecord and encoder and launches
 * run, which fills pooled one-frame chunks and feeds them to the encoder; the encoder returns
 * chunks through onReleaseBuffer, announces its format through onCodecConfig and emits frames
 * through onOutputEncodedData. stop ends the thread and releases both.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records 16-bit PCM from one AudioRecord source and encodes it to AAC-LC with HAEncoder. Used by
 * AudioRecorder (microphone) and SystemAudioRecorder (system audio).
 */
final class AacSource implements HAEncoder.OnMediaInfoListener, Runnable {

    private static final String TAG = "AacSource";
    /**
     * Ordered as the ADTS sampling-frequency index table, so position matters; 44100 sits at index
     * 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    interface Callback {
        void onStarted(MediaFormat format);

        void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

        void onStopped();
    }

    private final int audioSource;
    private final int sampleRate;
    private final int channels;
    private final Callback callback;
    /**
     * Pool of chunk arrays: run takes one per frame, and the encoder hands it back through
     * onReleaseBuffer for reuse.
     */
    private final ObjectRecycler<byte[]> buffers;
    private AudioRecord audioRecord;
    private HAEncoder encoder;
    private Thread thread;
    private volatile boolean running;
    private boolean started;

    AacSource(int audioSource, int sampleRate, int channels, Callback callback) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.callback = callback;
        // One AAC frame of 16-bit PCM per chunk: 1024 samples per channel.
        final int chunkSize = 1024 * channels * 2;
        buffers = new ObjectRecycler<byte[]>() {
            @Override
            public byte[] newInstance() {
                return new byte[chunkSize];
            }
        };
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannels() {
        return channels;
    }

    /**
     * @return false when the source or the encoder could not start
     */
    synchronized boolean start() {
        if (thread != null) {
            return true;
        }
        try {
            int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(audioSource, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, 1024 * channels * 2 * 4));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            encoder = new HAEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels, 64000, this);
            encoder.start();
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "audio source failed to start", e);
            // Undoes whichever part of setup succeeded; thread stays null, so a later start tries
            // again.
            release();
            return false;
        }
        started = false;
        running = true;
        thread = new Thread(this, TAG);
        thread.start();
        return true;
    }

    synchronized void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        try {
            // Waiting for run to end keeps release from freeing the AudioRecord while a read is in
            // progress.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
        release();
        buffers.clear();
        // Pairs onStopped with an earlier onStarted; a run whose encoder never reported its format
        // sends neither.
        if (started) {
            started = false;
            callback.onStopped();
        }
    }

    private void release() {
        if (audioRecord != null) {
            try {
                // Ignoring this exception lets release go on to free the record and the encoder.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder = null;
        }
    }

    @Override
    public void run() {
        while (running) {
            byte[] chunk = buffers.obtainBuffer();
            int read = 0;
            // Fills the whole chunk across short reads: a mono chunk of 2048 bytes may take reads
            // of 1000, 1000 and 48.
            while (running && read < chunk.length) {
                int n = audioRecord.read(chunk, read, chunk.length - read);
                if (n < 0) {
                    Log.e(TAG, "AudioRecord.read failed: " + n);
                    running = false;
                    break;
                }
                read += n;
            }
            // A chunk cut short by stop or an error is not fed, so each encoder input is exactly
            // 1024 samples per channel.
            if (read == chunk.length) {
                encoder.feedBuffer(chunk);
            }
        }
    }

    @Override
    public void onReleaseBuffer(byte[] data) {
        buffers.recycle(data);
    }

    @Override
    public void onCodecConfig(MediaFormat mediaFormat) {
        started = true;
        callback.onStarted(mediaFormat);
    }

    @Override
    public void onOutputEncodedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Copied into a fresh array so the callback can keep the frame after the codec's buffer is
        // reused.
        byte[] frame = new byte[byteBuffer.remaining()];
        byteBuffer.get(frame);
        callback.onData(frame, 0, frame.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
    }

    /**
     * Writes a 7-byte ADTS header (MPEG-4 AAC-LC, no CRC) for this sample rate and channel count,
     * then the raw AAC frame, into dst.
     *
     * @return bytes written, 7 + length
     */
    static int copyWithHeader(int sampleRate, int channels, byte[] src, int offset, int length, byte[] dst) {
        int frequencyIndex = 15;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                frequencyIndex = i;
                break;
            }
        }
        int profile = 1; // audio object type 2 (AAC LC) minus one
        int frameLength = length + 7;
        dst[0] = (byte) 0xFF;
        dst[1] = (byte) 0xF1;
        // Profile in the top two bits, frequency index in the next four, a zero private bit, then
        // the top bit of the channel count; 44100 mono gives 64 + 16 = 0x50.
        dst[2] = (byte) ((profile << 6) | (frequencyIndex << 2) | (channels >> 2));
        // For mono and a 200-byte frame, frameLength is 207: this byte is 0x40, the next (207 &
        // 0x7FF) >> 3 = 25, and the one after (7 << 5) | 0x1F = 0xFF.
        dst[3] = (byte) (((channels & 3) << 6) | (frameLength >> 11));
        dst[4] = (byte) ((frameLength & 0x7FF) >> 3);
        dst[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        dst[6] = (byte) 0xFC;
        System.arraycopy(src, offset, dst, 7, length);
        return frameLength;
    }
}
