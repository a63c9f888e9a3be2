/*
 * A single callback with no arguments, asking that media playback be forcibly stopped.
 */
package com.rentevio.ik;

public interface OnForceStopMediaListener {
    void onForceStopMedia();
}
