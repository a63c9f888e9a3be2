package com.rentevio.ik;

public interface OnScreenshotResultListener {
    /**
     * The result arrives as a raw JSON string for the listener to parse.
     */
    void onScreenshotTest(String json);
}
