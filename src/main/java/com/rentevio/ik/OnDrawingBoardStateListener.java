/*
 * Callbacks for drawing board opening and closing, each given the remote control.
 */
package com.rentevio.ik;

/**
 * 画板状态监听
 */
public interface OnDrawingBoardStateListener {
    void onDrawingBoardOpened(IRemoteControl rc);

    void onDrawingBoardClosed(IRemoteControl rc);
}
