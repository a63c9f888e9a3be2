/*
 * Callbacks through an automatic link attempt: start, success or failure, stop, plus a
 * cancellation query.
 */
package com.rentevio.ik;

/**
 * 自动连接监听器
 */

public interface OnAutoLinkListener {
    void onAutoLinkStart();
    void onAutoLinkSuccess();
    void onAutoLinkFail();
    /**
     * @return true 表示取消自动投屏连接
     */
    boolean isAutoMiracastCancelled();
    void onAutoLinkStop();
}
