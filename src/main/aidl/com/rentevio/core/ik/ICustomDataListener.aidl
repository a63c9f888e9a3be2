package com.rentevio.core.ik;

interface ICustomDataListener {
    void onDataReceivedFromStudent(String userId, String data);
}
