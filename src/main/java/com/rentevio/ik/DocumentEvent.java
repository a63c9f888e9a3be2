/*
 * Holds a document event's identifiers: school, classroom and teacher are fixed at construction,
 * while the id and the begin and end times are set later.
 */
package com.rentevio.ik;

import android.support.annotation.NonNull;

public class DocumentEvent {
    public String id;
    public final String schoolId;
    public final String classroomId;
    public final String teacherId;
    public long beginTime;
    public long endTime;

    public DocumentEvent(@NonNull String schoolId, @NonNull String classroomId, @NonNull String teacherId) {
        this.schoolId = schoolId;
        this.classroomId = classroomId;
        this.teacherId = teacherId;
    }
}
