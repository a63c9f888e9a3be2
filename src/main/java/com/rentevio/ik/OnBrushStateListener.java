/*
 * Callbacks for the brush opening or closing, each given the remote control.
 */
package com.rentevio.ik;

/**
 * 电脑端画笔状态
 */
public interface OnBrushStateListener {
    void onBrushOpened(IRemoteControl rc);

    void onBrushClosed(IRemoteControl rc);
}
