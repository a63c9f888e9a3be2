package com.rentevio.ik;

/**
 * Mixed into IRemoteControl: recording start (with or without mic), stop, pause, playback, state
 * queries, camera switch and state listener.
 */
public interface IRemoteRecorder {

    void startRecord(boolean mic);

    void stopRecord();

    void pauseRecord();

    void playRecord();

    boolean isRecording();

    boolean isRecordPaused();

    long getRecordPosition();

    void toggleCamera();

    void setOnRecordStateListener(OnRecordStateListener listener);
}
