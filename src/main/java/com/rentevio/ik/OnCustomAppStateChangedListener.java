/*
 * A single callback, with a true or false argument for the custom app.
 */
package com.rentevio.ik;

public interface OnCustomAppStateChangedListener {
    /**
     * 应用打开或关闭的状态
     */
    void onCustomAppStateChanged(boolean opened);
}
