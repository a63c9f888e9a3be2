/*
 * Callbacks for the spot opening or closing, each given the remote control.
 */
package com.rentevio.ik;

/**
 * 电脑端视频展台状态监听
 */
public interface OnSpotStateListener {
    void onSpotOpened(IRemoteControl rc);
    void onSpotClosed(IRemoteControl rc);
}
