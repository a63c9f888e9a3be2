package com.zenlatec.net;

import java.util.List;

/**
 * 通信器基类，收到的数据交给IReceiver处理
 */
public abstract class AbstractMessenger {

    private volatile IReceiver receiver;

    public IReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(IReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * @return 是否为服务端，客户端返回false
     */
    public boolean isServer() {
        return false;
    }

    /**
     * 发送数据到dest
     *
     * @return 已发送的字节数，出错时小于0
     */
    public abstract int send(byte[] buffer, int offset, int length, String dest);

    /**
     * 发送数据到dests，发送失败的地址加入failedList
     */
    public abstract void send(byte[] buffer, int offset, int length, List<String> dests, List<String> failedList);
}
