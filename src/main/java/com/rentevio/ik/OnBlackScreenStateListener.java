/*
 * Callbacks for black screen opening or closing, each given the remote control.
 */
package com.rentevio.ik;

public interface OnBlackScreenStateListener {
    void onBlackScreenOpened(IRemoteControl rc);
    void onBlackScreenClosed(IRemoteControl rc);
}
