package com.rentevio.core.ik;

// Each student is a JSON object {id, name, photo, online}; onLoadStudents gets an array of them.
interface IStudentStateListener {
    void onLoadStudents(String students);
    void onStudentEnter(String student);
    void onStudentLeave(String student);
    void onStudentStateChanged(String student);
}
