/*
 * Callbacks for the glass opening or closing, each given the remote control.
 */
package com.rentevio.ik;

/**
 * 电脑端聚光器状态
 */
public interface OnGlassStateListener {
    void onGlassOpened(IRemoteControl rc);

    void onGlassClosed(IRemoteControl rc);
}
