/*
 * Callbacks for remote device availability changes and for its new width and height.
 */
package com.rentevio.ik;

public interface OnRemoteDeviceStateListener {
    void onRemoteDeviceAvailable(IRemoteControl rc);

    void onRemoteDeviceUnavailable(IRemoteControl rc);

    void onRemoteDeviceSizeChanged(IRemoteControl rc, int width, int height);
}
