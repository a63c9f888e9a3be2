package com.rentevio.core.ik;

interface IScreenshotResultListener {
    void onTestStart(String fileName);
}
