package com.rentevio.core.ik;

interface IStudentServiceListener {
    void onStudentServicePrepared();
}
