/*
 * Plain message of five public fields with only the default constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 本地媒体文件传输：0打开(fileName, fileSize)，1请求数据(bytes)，2数据，3结束，4跳转(offset)
 */
public class MsgMediaPlayer extends Msg {

    public int action;
    public String fileName;
    public long fileSize;
    public long offset;
    public int bytes;
}
