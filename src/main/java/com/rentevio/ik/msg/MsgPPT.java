package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 投影幻灯片
 */
public class MsgPPT extends Msg {

    /**
     * 全屏显示演示文稿
     */
    public static final int ACTION_FULLSCREEN = 0;

    /**
     * 跳转到指定幻灯片
     */
    public static final int ACTION_GOTO_SLIDE = 1;

    /**
     * 返回幻灯片缩略图
     */
    public static final int ACTION_THUMBNAIL = 2;

    /**
     * 通知退出PPT文稿
     */
    public static final int ACTION_NOTIFY_QUIT = 3;

    /**
     * 通知当前是第几页PPT
     */
    public static final int ACTION_NOTIFY_SLIDE_CHANGED = 4;

    /**
     * PPT就绪
     */
    public static final int ACTION_NOTIFY_PREPARED = 6;

    /**
     * 动作类型
     */
    public int action;

    /**
     * 幻灯片的索引, 从0开始
     */
    public int slideIndex = -1;

    /**
     * 标识
     */
    public String id;

    /**
     * id对应的PPT页数
     */
    public int slideCount;

    /**
     * 预览图片地址
     */
    public String[] urls;
}
