package com.rentevio.ik;

/**
 * 老师机事件监听器
 */
public interface OnClientStateListener {
    /**
     * 教学连接成功
     */
    void online(IRemoteControl rc);

    /**
     * 教学连接断开
     */
    void offline(IRemoteControl rc);
}
