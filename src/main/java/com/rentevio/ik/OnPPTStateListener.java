/*
 * Callbacks for PPT open, close and page change, each given the remote control.
 */
package com.rentevio.ik;

public interface OnPPTStateListener {
    void onPPTOpened(IRemoteControl rc);

    void onPPTClosed(IRemoteControl rc);

    void onPPTPageChanged(IRemoteControl rc, int page);
}
