package com.rentevio.core.system;

// Called by the system service while it records the system's sound: AAC in ADTS frames.
interface ISystemAudioListener {
    void onAudioStarted(int sampleRateInHz, int channelCount);
    void onADTSReady(in byte[] buf, int offset, int len);
    void onAudioStoped();
}
