/*
 * Keeps a received message's parsed JSON header alongside the bytes that followed it, which go to
 * Msg as the data.
 */
package com.rentevio.control.msg;

import com.zenlatec.net.msg.Msg;

import org.json.JSONObject;

/**
 * 帧头没有类名的消息：保留收到的Json帧头，帧体为参数数据
 */
public class Msg2 extends Msg {

    /**
     * 收到的Json帧头
     */
    public transient JSONObject header;

    public Msg2(JSONObject header, byte[] data) {
        super(data);
        this.header = header;
    }

    /**
     * @param header Json帧头
     * @param rest   帧头之后的数据，没有时为null
     */
    public static Msg fromBytes(JSONObject header, byte[] rest) {
        // A null rest is passed to Msg unchanged.
        return new Msg2(header, rest);
    }

    @Override
    public String toString() {
        return "Msg2" + header + ", dataLength=" + dataLength;
    }
}
