/*
 * A single callback with no arguments, fired when the operation mode changes.
 */
package com.rentevio.ik;

/**
 * 控制模式改变监听器
 */

public interface OnOperationModeChangedListener {
    void onOperationModeChanged();
}
