package com.rentevio.core.ik;

interface IScreenRecorderStateListener {
    void onRecordStarted();
    void onRecordPause();
    void onRecordResume();
    void onRecordStoped();
    void onRecordCompleted(String mp4Path);
}
