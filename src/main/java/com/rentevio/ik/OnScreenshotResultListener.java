package com.rentevio.ik;

public interface OnScreenshotResultListener {
    /**
     * taskId is the screenshot request code (1 = screenshot test); fileName is the saved JPEG's path.
     */
    void onScreenshotResult(int taskId, String fileName);

    /**
     * The screenshot test's result: the path of the saved JPEG.
     */
    default void onScreenshotTest(String path) {
        onScreenshotResult(1, path);
    }
}
