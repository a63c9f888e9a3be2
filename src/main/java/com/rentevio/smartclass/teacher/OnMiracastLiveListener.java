package com.rentevio.smartclass.teacher;

import java.util.List;

/**
 * 直播回调接口
 */
public interface OnMiracastLiveListener {

    /**
     * PPS/SPS等数据块
     *
     * @param blocks    数据块
     * @param frameRate 帧率
     */
    void onMiracastConfig(int width, int height, int frameRate, int bitrate, List<byte[]> blocks);

    /**
     * 接收到直播数据
     *
     * @param buffer 数据
     */
    void onRecvMiracastData(byte[] buffer);
}
