package com.zenlatec.net;

/**
 * Socket状态监听
 */
public interface OnSocketStatuListener {

    /**
     * 初始化socket失败
     */
    void onInitError();

    void onClientConnected(String ip);

    /**
     * @param reason 断开原因，见TcpClient.REASON_*
     */
    void onClientDisconnected(String ip, int reason);

    void onClientConnectFail(String ip);
}
