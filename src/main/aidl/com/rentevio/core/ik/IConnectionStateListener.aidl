package com.rentevio.core.ik;

interface IConnectionStateListener {
    void onConnected(String ip);
    void onDisconnected();
}
