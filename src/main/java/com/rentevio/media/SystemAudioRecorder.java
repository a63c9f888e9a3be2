package com.rentevio.media;

import android.media.MediaFormat;
import android.media.MediaRecorder;

/**
 * AAC stream of the audio the system plays (the remote submix; needs the system's
 * CAPTURE_AUDIO_OUTPUT, so only builds sharing the system uid use it).
 */
public final class SystemAudioRecorder implements AacSource.Callback {

    public interface OnStreamListener {
        void onStreamStarted(SystemAudioRecorder recorder, MediaFormat format);

        void onStreamData(SystemAudioRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

        void onStreamStoped(SystemAudioRecorder recorder);
    }

    private final OnStreamListener listener;
    private final AacSource source;

    public SystemAudioRecorder(OnStreamListener listener) {
        this.listener = listener;
        this.source = new AacSource(MediaRecorder.AudioSource.REMOTE_SUBMIX, 44100, 2, this);
    }

    public void start() {
        source.start();
    }

    public void stop() {
        source.stop();
    }

    public int getSampleRate() {
        return source.getSampleRate();
    }

    public int getChannels() {
        return source.getChannels();
    }

    /**
     * The AAC frame with an ADTS header in front, as a player of a raw AAC stream needs it; dst
     * must hold length + 7 bytes.
     *
     * @return bytes written to dst
     */
    public int copyWithHeader(byte[] src, int offset, int length, byte[] dst) {
        return AacSource.copyWithHeader(getSampleRate(), getChannels(), src, offset, length, dst);
    }

    @Override
    public void onStarted(MediaFormat format) {
        listener.onStreamStarted(this, format);
    }

    @Override
    public void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
        listener.onStreamData(this, buffer, offset, length, presentationTimeUs, flags);
    }

    @Override
    public void onStopped() {
        listener.onStreamStoped(this);
    }
}
