/*
 * Shares one microphone AacSource among any number of listeners and fans its callbacks out to
 * them. start registers a listener and starts the source for the first one; stop unregisters it
 * and stops the source when the last one leaves. Each Client records whether its listener has seen
 * onStreamStarted, so a listener gets started, data and stopped in that order even when it joins
 * mid-stream.
 */
package com.rentevio.media;

import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The microphone as one shared AAC-LC stream (44.1 kHz mono). It runs while any listener is
 * started; a listener joining later starts with the stream's format at the next frame.
 */
public final class AudioRecorder implements AacSource.Callback {

    public interface OnStreamListener {
        /**
         * format carries csd-0, as MediaMuxer.addTrack needs it.
         */
        void onStreamStarted(AudioRecorder recorder, MediaFormat format);

        /**
         * One raw AAC frame (no ADTS header; see copyWithHeader).
         */
        void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

        void onStreamStoped(AudioRecorder recorder);
    }

    private static AudioRecorder instance;

    /**
     * Guards clients, format and running; listener callbacks run while it is held.
     */
    private final Object lock = new Object();
    private final List<Client> clients = new ArrayList<>(4);
    private final AacSource source = new AacSource(MediaRecorder.AudioSource.MIC, 44100, 1, this);
    /**
     * Format from the last onStarted, kept for listeners that join later; null while no stream is
     * running.
     */
    private MediaFormat format;
    private boolean running;

    private AudioRecorder() {
    }

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void start(OnStreamListener l) {
        synchronized (lock) {
            for (Client client : clients) {
                // Compared by identity, so starting the same listener twice adds it once.
                if (client.listener == l) {
                    return;
                }
            }
            clients.add(new Client(l));
            if (running) {
                return;
            }
            running = true;
        }
        // Called after lock is released, so onStarted and onData, which take lock, are not held up
        // during setup.
        if (!source.start()) {
            synchronized (lock) {
                // The listener stays registered; a later start with another listener finds running
                // false and tries the source again.
                running = false;
            }
        }
    }

    public void stop(OnStreamListener l) {
        boolean last;
        synchronized (lock) {
            Client removed = null;
            for (Client client : clients) {
                if (client.listener == l) {
                    removed = client;
                    break;
                }
            }
            if (removed == null) {
                return;
            }
            clients.remove(removed);
            // Only a client that got onStreamStarted is told it stopped, keeping the two calls
            // paired.
            if (removed.started) {
                removed.listener.onStreamStoped(this);
            }
            last = clients.isEmpty() && running;
            if (last) {
                running = false;
            }
        }
        if (last) {
            // Outside lock, because stop waits for the read thread to end, and callbacks arriving
            // meanwhile take lock.
            source.stop();
        }
    }

    public boolean isActivated(OnStreamListener l) {
        synchronized (lock) {
            for (Client client : clients) {
                if (client.listener == l) {
                    return true;
                }
            }
        }
        return false;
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
        // 44100 Hz mono as built here gives frequency index 4 and channel count 1 in the header.
        return AacSource.copyWithHeader(getSampleRate(), getChannels(), src, offset, length, dst);
    }

    @Override
    public void onStarted(MediaFormat format) {
        synchronized (lock) {
            this.format = format;
            for (Client client : clients) {
                client.listener.onStreamStarted(this, format);
                client.started = true;
            }
        }
    }

    @Override
    public void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
        synchronized (lock) {
            for (Client client : clients) {
                // A client added after onStarted gets the stored format just before its first
                // frame.
                if (!client.started && format != null) {
                    client.listener.onStreamStarted(this, format);
                    client.started = true;
                }
                if (client.started) {
                    client.listener.onStreamData(this, buffer, offset, length, presentationTimeUs, flags);
                }
            }
        }
    }

    @Override
    public void onStopped() {
        synchronized (lock) {
            // Cleared so a client joining after the stop waits for the next onStarted.
            format = null;
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamStoped(this);
                    // Reset so a restarted source sends onStreamStarted to this client again.
                    client.started = false;
                }
            }
        }
    }

    private static final class Client {
        private final OnStreamListener listener;
        private boolean started;

        Client(OnStreamListener l) {
            this.listener = l;
        }
    }
}
