package com.rentevio.ik;

public interface OnEventListener {
    /**
     * PPT, video and audio events share one signature: type, duration, progress, title, uri and
     * local path.
     */
    void onPPTEvent(String eventType, long duration, long progress, String title, String uri, String localPath);
    void onVideoEvent(String eventType, long duration, long progress, String title, String uri, String localPath);
    void onAudioEvent(String eventType, long duration, long progress, String title, String uri, String localPath);

    void onResumePadScreen();
    void onResumePcScreen();
}
