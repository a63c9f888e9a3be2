package com.zenlatec.net;

import android.content.Context;

import com.zenlatec.net.msg.Msg;

import java.util.List;

/**
 * 网络通信工具
 */
public interface INetworkUtils {

    String getLocalIP();

    boolean isServer();

    void attachMessenger(AbstractMessenger messenger);

    void detachMessenger();

    void registerOnReceiveMessageListener(NetworkService.OnReceiveMessageListener listener);

    void unregisterOnReceiveMessageListener(NetworkService.OnReceiveMessageListener listener);

    /**
     * 异步发送消息
     *
     * @param sendTo 接收者列表，null时发给所连接的服务端
     */
    void sendMsgAsync(List<String> sendTo, Msg msg);

    void clearMsgQueue();

    int getMsgQueueSize();

    void runOnUiThread(Runnable action);

    Context getContext();
}
