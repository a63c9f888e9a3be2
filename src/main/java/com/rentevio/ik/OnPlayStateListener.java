package com.rentevio.ik;

public interface OnPlayStateListener {
    /**
     * onUpdateInfo also reports whether seeking is possible and whether playback is done.
     */
    void onStarted();

    void onPaused();

    void onResume();

    void onStopped();

    // 更新播放信息
    void onUpdateInfo(long duration, long msec, boolean seekable, boolean done);
}
