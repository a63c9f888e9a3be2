package com.rentevio.media;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对象复用管理器，对于需要大量重复生成的对象，可以用该类进行
 * 复用来重复利用内存，提高效率
 *
 * @param <T> 需要复用管理的类
 */
public abstract class ObjectRecycler<T> {
    private static final int DEFAULT_MAX_SIZE = 16;
    private List<T> bufferList;
    private int maxSize = DEFAULT_MAX_SIZE;

    /**
     * 构造一个对象复用管理器
     *
     * @param maxSize 最多缓存的对象个数，不大于0时使用默认值
     */
    public ObjectRecycler(int maxSize) {
        if (maxSize > 0) this.maxSize = maxSize;
        bufferList = Collections.synchronizedList(new LinkedList<T>());
    }

    public ObjectRecycler() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * 用于子类重写，新生成一个对象
     *
     * @return 新生成的对象
     */
    public abstract T newInstance();

    /**
     * Once maxSize objects are kept, further ones are dropped and left to the garbage collector.
     */
    public void recycle(T buffer) {
        if (bufferList.size() < maxSize) {
            bufferList.add(buffer);
        }
    }

    /**
     * Reuses kept objects oldest first and creates a new one when none are kept, so more than
     * maxSize can be in use at once.
     */
    public T obtainBuffer() {
        // The check and the removal go together, so two threads cannot both take the last one.
        synchronized (bufferList) {
            if (bufferList.size() > 0) {
                return bufferList.remove(0);
            }
        }
        return newInstance();
    }

    public void clear() {
        this.bufferList.clear();
    }
}
