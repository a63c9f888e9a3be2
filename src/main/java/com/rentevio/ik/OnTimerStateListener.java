/*
 * Callbacks for the timer opening or closing, each given the remote control.
 */
package com.rentevio.ik;

public interface OnTimerStateListener {
    void onTimerOpened(IRemoteControl rc);

    void onTimerClosed(IRemoteControl rc);
}
