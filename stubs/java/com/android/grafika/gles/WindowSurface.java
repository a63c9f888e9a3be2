// Stand-in for com.android.grafika.gles.WindowSurface (Grafika's EGL helpers, not served by any
// registry). Plain stand-in for the GL renderer, written from CameraLiveActivity's calls: it draws
// nothing of its own (the host has no GL); each swap posts a blank frame to the Surface, so that
// whatever reads the Surface (the screen, an encoder) gets a frame. It tracks being current and
// released, and releases the Surface when asked to own it.
package com.android.grafika.gles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class WindowSurface {

    /**
     * The colour of a frame: the renderer draws nothing into it.
     */
    private static final int BLANK = Color.BLACK;

    private final EglCore mEglCore;
    private Surface mSurface;
    private final boolean mReleaseSurface;
    private long mPresentationTimeNs;
    private int mWidth;
    private int mHeight;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        if (mSurface != null) {
            mEglCore.makeCurrent(this);
        }
    }

    /**
     * Posts the frame, blank, to the Surface when this surface is current; false otherwise.
     */
    public boolean swapBuffers() {
        if (mSurface == null || !mEglCore.isCurrent(this)) {
            return false;
        }
        Canvas canvas = mSurface.lockCanvas(null);
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();
        canvas.drawColor(BLANK);
        mSurface.unlockCanvasAndPost(canvas);
        return true;
    }

    public void setPresentationTime(long nsecs) {
        mPresentationTimeNs = nsecs;
    }

    /**
     * Writes the last posted frame, at the surface's size, as a PNG file; throws IOException
     * before the first frame.
     */
    public void saveFrame(File file) throws IOException {
        if (mWidth <= 0 || mHeight <= 0) {
            throw new IOException("No frame posted yet to save to " + file);
        }
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BLANK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            frame.recycle();
        }
    }

    public void release() {
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
