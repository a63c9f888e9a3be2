package com.rentevio.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Plays raw PCM through a streaming AudioTrack. configParams and then init must run before write
 * or start, because the track is only created in init.
 */
@SuppressLint("HandlerLeak")
public class PCMPlayer {
    private int sampleRate;
    private int channels;
    private int bitsOfSample;
    private int bytesOfSample;
    private int samplesOfSecond;
    private int audioBufferSize;
    private int minWritableBytes;
    // Written by write() on the caller's thread and read by the main-looper poll.
    private volatile long totalWrittenSamples;
    private volatile long bufferedSamples;
    private boolean bufferEnabled;
    private AudioTrack audioTrack;

    private static final int MSG_SCHEDUL_PLAYING = 1;
    /**
     * Runs on the main looper every 10 ms while started. With buffering on, playback pauses when
     * less than a quarter of audioBufferSize is queued and resumes once the queue reaches
     * audioBufferSize. With buffering off, any paused track is resumed.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCHEDUL_PLAYING) {
                if (audioTrack != null) {
                    updateBufferInfo();
                    if (bufferEnabled) {
                        long bufferdBytes = bufferedSamples * bytesOfSample;
                        if (bufferdBytes < audioBufferSize / 4) {
                            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.pause();
                            }
                        } else if (bufferdBytes >= audioBufferSize) {
                            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                audioTrack.play();
                            }
                        }
                    } else {
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                            audioTrack.play();
                        }
                    }
                }
                sendEmptyMessageDelayed(MSG_SCHEDUL_PLAYING, 10);
            }
        }
    };

    public PCMPlayer() {
        configParams(44100, 2, 16);
    }

    public PCMPlayer configParams(int sampleRate, int channels, int bitsOfSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsOfSample = bitsOfSample;
        // The defaults of 44100 Hz, 2 channels and 16 bits give 2 bytes per sample, 88200 samples
        // per second and a 4-byte frame in minWritableBytes.
        this.bytesOfSample = bitsOfSample / 8;
        this.samplesOfSecond = sampleRate * channels;
        this.minWritableBytes = bytesOfSample * channels;
        return this;
    }

    public boolean init() {
        // Any channel count other than 2 plays as mono, and any bit depth other than 16 plays as
        // 8-bit.
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = bitsOfSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        return initAudioTrack(sampleRate, channelConfig, audioFormat);
    }

    private boolean initAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
        int audioMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // A negative size means the platform rejected this combination of rate, channel and
        // encoding.
        if (audioMinBufferSize < 0) {
            Log.e(getClass().getSimpleName(), "unsupport config or error params");
            return false;
        }
        this.audioBufferSize = audioMinBufferSize;
        Log.i(getClass().getSimpleName(), String.format("min buffer size %d; audio buffer size %d", audioMinBufferSize, audioBufferSize));

        // A current track, playing, paused or never started, is stopped and released before it
        // is replaced.
        if (audioTrack != null) {
            stop();
        }
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate, channelConfig, audioFormat,
                audioBufferSize, AudioTrack.MODE_STREAM);
        return true;
    }

    private void updateBufferInfo() {
        // The playback head counts frames, while totalWrittenSamples counts samples across all
        // channels, hence the multiply. With 3000 samples written and the head at 1000 in stereo,
        // 1000 samples remain buffered.
        bufferedSamples = totalWrittenSamples - audioTrack.getPlaybackHeadPosition() * channels;
    }

    public void write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // The track may accept fewer bytes than offered, so the rest is retried every 5 ms until
        // less than one frame remains, and that leftover is dropped. A negative return is an error
        // code and ends the loop.
        do {
            int written = audioTrack.write(audioData, offsetInBytes, sizeInBytes);
            if (written < 0) {
                Log.e(getClass().getSimpleName(), "audioTrack write data occur error: " + written);
                break;
            }
            sizeInBytes -= written;
            offsetInBytes += written;
            totalWrittenSamples += (written / bytesOfSample);
            if (sizeInBytes < minWritableBytes) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        updateBufferInfo();
    }

    public void write(short[] audioShorts, int offsetInShorts, int sizeInShorts) {
        do {
            int written = audioTrack.write(audioShorts, offsetInShorts, sizeInShorts);
            if (written < 0) {
                Log.e(getClass().getSimpleName(), "audioTrack write data occur error: " + written);
                break;
            }
            sizeInShorts -= written;
            offsetInShorts += written;
            // written counts shorts, so doubling it gives bytes before dividing by bytes per
            // sample.
            totalWrittenSamples += (written * 2 / bytesOfSample);
            if (sizeInShorts * 2 < minWritableBytes) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        updateBufferInfo();
    }

    /**
     * 设置是否由自己缓存音频数据
     */
    public void setBufferEnabled(boolean enabled) {
        this.bufferEnabled = enabled;
    }

    /**
     * 获取缓存中的音频采样数据时长(ms)
     */
    public long getBufferdSamplesInMs() {
        // 8820 buffered samples at 88200 samples per second give 100 ms.
        return (bufferedSamples * 1000 / samplesOfSecond);
    }

    /**
     * 获取缓存中的音频采样数据时长(us)
     */
    public long getBufferdSamplesInUs() {
        return (bufferedSamples * 1000000 / samplesOfSecond);
    }

    public void start() {
        audioTrack.play();
        myHandler.sendEmptyMessage(MSG_SCHEDUL_PLAYING);
    }

    public boolean isPlaying() {
        return (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public void stop() {
        // Polling is removed first so it stops touching the track that is being released. The
        // counters reset for the next track, and a second stop finds no track.
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        if (audioTrack == null) {
            return;
        }
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        bufferedSamples = 0;
        totalWrittenSamples = 0;
    }
}
