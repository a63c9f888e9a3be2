// Stand-in for com.android.grafika.gles.EglCore (Grafika's EGL helpers, not served by any
// registry). Plain stand-in for the GL renderer, written from CameraLiveActivity's calls: it makes
// no EGL display or context (the host has no GL) and only keeps which surface is current.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {

    private WindowSurface mCurrent;
    private boolean mReleased;

    /**
     * sharedContext and flags are accepted as given; no context is made.
     */
    public EglCore(EGLContext sharedContext, int flags) {
    }

    void makeCurrent(WindowSurface surface) {
        if (!mReleased) {
            mCurrent = surface;
        }
    }

    boolean isCurrent(WindowSurface surface) {
        return !mReleased && mCurrent == surface;
    }

    public void release() {
        mReleased = true;
        mCurrent = null;
    }
}
