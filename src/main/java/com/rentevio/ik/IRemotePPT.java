package com.rentevio.ik;

/**
 * Mixed into IRemoteControl: PPT state and thumbnail listeners, fullscreen, page jumps, and
 * queries for open state, current page, thumbnails and id.
 */
public interface IRemotePPT {
    void setOnPPTStateListener(OnPPTStateListener listener);

    void setOnPPTThumbnailsChangedListener(OnPPTThumbnailsChangedListener listener);

    void showPPTFullscreen();

    void showPPTPage(int page);

    boolean isPPTOpened();

    boolean isPPTPrepared();

    int getPPTCurrentPage();

    String[] getPPTThumbnails();

    String getPPTId();
}
