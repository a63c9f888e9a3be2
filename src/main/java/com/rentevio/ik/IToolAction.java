/*
 * Declares a switchable tool whose open and close default to calling toggle only when
 * isActivated() says a change is needed.
 */
package com.rentevio.ik;

/**
 * 工具按键实现接口
 */
public interface IToolAction {

    /**
     * 处理行为事件：切换工具的开关
     *
     * @param connection 连接对象，用于处理网络事务
     */
    public void toggle(IRemoteControl connection);

    /**
     * 打开工具；未覆盖时，工具关闭则切换
     */
    default void open(IRemoteControl connection) {
        // Calling open again while the tool is already active does nothing.
        if (!isActivated()) toggle(connection);
    }

    /**
     * 关闭工具；未覆盖时，工具打开则切换
     */
    default void close(IRemoteControl connection) {
        if (isActivated()) toggle(connection);
    }

    /**
     * 当前工具是否可用
     *
     * @return 可用返回true，否则返回false
     */
    public boolean isActivated();
}
