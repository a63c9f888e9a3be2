package com.zenlatec.net;

/**
 * 数据接收接口
 */
public interface IReceiver {

    /**
     * @param srcIp  数据来源IP
     * @param data   数据
     * @param offset 数据偏移量
     * @param length 数据长度
     */
    void onReceive(String srcIp, byte[] data, int offset, int length);
}
