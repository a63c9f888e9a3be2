// Stand-in for com.android.grafika.gles.WindowSurface (Grafika's EGL helpers, not served by any
// registry). Plain stand-in for the GL renderer, written from CameraLiveActivity's calls: it
// renders nothing into the Surface; it only tracks being current and released, and releases the
// Surface when asked to own it.
package com.android.grafika.gles;

import android.view.Surface;

import java.io.File;
import java.io.IOException;

public final class WindowSurface {

    private final EglCore mEglCore;
    private Surface mSurface;
    private final boolean mReleaseSurface;
    private long mPresentationTimeNs;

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
     * True when this surface is current; nothing is drawn, so nothing is shown.
     */
    public boolean swapBuffers() {
        return mSurface != null && mEglCore.isCurrent(this);
    }

    public void setPresentationTime(long nsecs) {
        mPresentationTimeNs = nsecs;
    }

    /**
     * There is no rendered frame to read back without GL, so this always throws IOException.
     */
    public void saveFrame(File file) throws IOException {
        throw new IOException("No GL frame to save to " + file + " (renderer stand-in)");
    }

    public void release() {
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
