package com.rentevio.core.ik;

interface IClassDataListener {
    void onClassData(String data);
}
