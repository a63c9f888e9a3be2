package com.rentevio.smartclass.teacher;

import java.util.List;

/**
 * Every callback passes along the IStudentControl together with the affected students.
 */
interface OnStudentChangedListener {
    void onLoadStudents(IStudentControl android, List<Student> students);

    void onStudentEnter(IStudentControl android, Student student);

    void onStudentLeave(IStudentControl android, Student student);

    void onStudentStateChanged(IStudentControl android, Student student);
}
