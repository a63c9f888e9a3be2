/*
 * Screenshot callbacks: one before capture, then the result file, which is null on failure.
 */
package com.rentevio.ik;

import java.io.File;

public interface OnScreenshotListener {
    void onScreenshotStart();

    void onScreenshotResult(File file);
}
