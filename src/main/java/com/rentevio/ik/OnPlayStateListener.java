package com.rentevio.ik;

public interface OnPlayStateListener {
    /**
     * onUpdateInfo also reports whether seeking and pausing are possible.
     */
    void onStarted();

    void onPaused();

    void onResume();

    void onStopped();

    // 更新播放信息
    void onUpdateInfo(long position, long duration, boolean canSeek, boolean canPause);
}
