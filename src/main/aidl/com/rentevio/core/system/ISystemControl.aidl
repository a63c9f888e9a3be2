package com.rentevio.core.system;

import com.rentevio.core.system.ISystemAudioListener;

// The outside service com.rentevio.core.system/.SystemControlService, bound by SystemControler.
interface ISystemControl {
    void startRecordSystemAudio(ISystemAudioListener listener);
    void stopRecordSystemAudio();
}
