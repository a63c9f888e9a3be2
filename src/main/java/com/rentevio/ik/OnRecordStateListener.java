/*
 * Recording lifecycle callbacks: start, pause, resume, failure and stop, none with arguments.
 */
package com.rentevio.ik;

public interface OnRecordStateListener {
    void onStarted();

    void onPaused();

    void onResume();

    void onFailed();

    void onStopped();
}
