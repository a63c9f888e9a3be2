package com.rentevio.core.ik;

interface IStudentToolsStateListener {
    void onStudentToolsStateChanged();
}
