/*
 * Callbacks for a loaded student list and for one student entering, leaving or changing state,
 * each passed with its control.
 */
package com.rentevio.smartclass.teacher;

import java.util.List;

interface OnStudentChangedListener {
    void onLoadStudents(IStudentControl studentControl, List<Student> students);

    void onStudentEnter(IStudentControl studentControl, Student student);

    void onStudentLeave(IStudentControl studentControl, Student student);

    void onStudentStateChanged(IStudentControl studentControl, Student student);
}
