/*
 * Callbacks for miracast opening or closing, each given the remote control.
 */
package com.rentevio.ik;

public interface OnMiracastStateListener {
    void onMiracastOpened(IRemoteControl rc);
    void onMiracastClosed(IRemoteControl rc);
}
