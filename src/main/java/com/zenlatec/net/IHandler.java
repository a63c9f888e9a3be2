package com.zenlatec.net;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * 处理Selector选出的就绪事件，作为SelectionKey的附件
 */
public interface IHandler {

    void execute(Selector selector, SelectionKey key);
}
