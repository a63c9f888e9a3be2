/*
 * Callbacks that receive the media path when playback starts or stops.
 */
package com.rentevio.ik;

public interface OnMediaPlayerStateListener {
    void onStarted(String path);

    void onStopped(String path);
}
