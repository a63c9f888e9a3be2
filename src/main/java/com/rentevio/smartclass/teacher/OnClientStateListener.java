/*
 * Callbacks for a student control coming online and going offline.
 */
package com.rentevio.smartclass.teacher;

/**
 * 客户端上线/离线
 */
public interface OnClientStateListener {
    void online(IStudentControl control);

    void offline(IStudentControl control);
}
