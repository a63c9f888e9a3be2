package com.rentevio.ik;

/**
 * 工具按键实现接口
 */
public interface IToolAction {

    /**
     * 处理行为事件
     *
     * @param connection 连接对象，用于处理网络事务
     */
    public void onAction(IRemoteControl connection);

    /**
     * 当前工具是否可用
     *
     * @return 可用返回true，否则返回false
     */
    public boolean isActivated();
}
