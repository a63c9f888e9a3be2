package standin;

import android.os.RemoteException;

import com.rentevio.core.system.ISystemAudioListener;
import com.rentevio.core.system.ISystemControl;

/**
 * Stand-in for the outside system service com.rentevio.core.system/.SystemControlService (the
 * device maker's service that records the tablet's system audio), bound by the app's
 * SystemControler. A plain audio source: while recording it gives the listener one ADTS AAC-LC frame
 * per 1024 samples at 44.1 kHz mono, each holding a silent raw data block, paced in real time.
 */
public class SystemControlStandIn extends ISystemControl.Stub {
    static final int SAMPLE_RATE = 44100;
    static final int CHANNELS = 1;
    private Thread recorder;

    @Override
    public synchronized void startRecordSystemAudio(final ISystemAudioListener listener) {
        stopRecordSystemAudio();
        recorder = new Thread("system audio") {
            @Override
            public void run() {
                try {
                    listener.onAudioStarted(SAMPLE_RATE, CHANNELS);
                    byte[] frame = adtsFrame();
                    long start = System.nanoTime();
                    for (long n = 1; !isInterrupted(); n++) {
                        listener.onADTSReady(frame, 0, frame.length);
                        long due = start + n * 1024 * 1000000000L / SAMPLE_RATE;
                        long wait = (due - System.nanoTime()) / 1000000;
                        if (wait > 0) Thread.sleep(wait);
                    }
                } catch (InterruptedException ignored) {
                } catch (RemoteException e) {
                    return;
                }
                try {
                    listener.onAudioStoped();
                } catch (RemoteException ignored) {
                }
            }
        };
        recorder.start();
    }

    @Override
    public synchronized void stopRecordSystemAudio() {
        if (recorder != null) {
            recorder.interrupt();
            recorder = null;
        }
    }

    /** A 7-byte ADTS header (no CRC) and one raw data block: a silent single channel element. */
    static byte[] adtsFrame() {
        // SCE, tag 0, global_gain 160, long window, max_sfb 0, no pulse/TNS/gain control, END.
        byte[] block = {0x01, 0x40, 0x20, 0x07};
        int len = 7 + block.length;
        int profile = 1; // AAC LC (object type 2) - 1
        int rateIndex = 4; // 44100 Hz
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1; // sync, MPEG-4, layer 0, no CRC
        frame[2] = (byte) ((profile << 6) | (rateIndex << 2) | (CHANNELS >> 2));
        frame[3] = (byte) (((CHANNELS & 3) << 6) | (len >> 11));
        frame[4] = (byte) ((len >> 3) & 0xFF);
        frame[5] = (byte) (((len & 7) << 5) | 0x1F); // buffer fullness 0x7FF (variable rate)
        frame[6] = (byte) 0xFC; // one raw data block
        System.arraycopy(block, 0, frame, 7, block.length);
        return frame;
    }
}
