package com.rentevio.smartclass.teacher;

import android.support.annotation.NonNull;

/**
 * 外部事件
 */
public interface OnExternalActionListener {
    /**
     * 课堂数据
     *
     * @param data 课堂数据
     */
    void onClassData(@NonNull String data);

    /**
     * 接收到学生发来的数据
     *
     * @param key  键
     * @param data 数据
     */
    void onCustomDataReceivedFromStudent(@NonNull String key, @NonNull String data);

    /**
     * 学生端工具状态改变
     */
    void onStudentToolsStateChanged();
}
