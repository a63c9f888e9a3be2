/*
 * Takes one screenshot on a background thread with a given MediaProjection, optional crop
 * rectangle and maximum width, then reports through an OnScreenshotListener. setSavePath and
 * setListener must be called before start, since run reads both. The context is held only through
 * a SoftReference; if it has been collected, run does nothing and no callback fires.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.Rect;
import android.media.projection.MediaProjection;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.media.ScreenCapture;

import java.io.File;
import java.lang.ref.SoftReference;

final class ScreenshotTask extends Thread {
    private SoftReference<Context> sContext;
    private MediaProjection mediaProjection;
    private Rect cropRect;
    private OnScreenshotListener listener;
    private String savePath;
    private int outputWidth;

    ScreenshotTask(Context context, MediaProjection mediaProjection, Rect cropRect, int outputWidth) {
        sContext = new SoftReference<>(context);
        this.mediaProjection = mediaProjection;
        this.cropRect = cropRect;
        this.outputWidth = outputWidth;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    void setListener(OnScreenshotListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Context context = sContext.get();
        if (context != null) {
            // The listener is read once into a local, so the start and result callbacks go to the
            // same listener even if it is replaced mid-run.
            OnScreenshotListener l = listener;
            if (l != null) {
                l.onScreenshotStart();
            }
            // 截屏前短暂等待
            try {
                // Interruption only cuts the wait short; the capture still runs.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            File saveFile = null;
            // Only an absolute path is used, and any existing file there is deleted first;
            // otherwise a null save file is passed to ScreenCapture.
            if (savePath != null && savePath.startsWith("/")) {
                saveFile = new File(savePath);
                if (saveFile.exists()) {
                    FileUtil.deleteFile(saveFile);
                }
            }
            File outputFile = new ScreenCapture().setCropRect(cropRect).setMaxWidth(outputWidth).setSaveFile(saveFile).capture(context, mediaProjection, false);
            if (l != null) {
                // A missing or empty output file counts as failure and is reported as null.
                if (outputFile != null && outputFile.length() > 0) {
                    l.onScreenshotResult(outputFile);
                } else {
                    l.onScreenshotResult(null);
                }
            }
        }
    }
}
