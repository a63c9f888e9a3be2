// Stand-in for com.android.grafika.gles.FullFrameRect (Grafika's GL helpers, not served by any
// registry). Plain stand-in for the GL renderer, written from CameraLiveActivity's calls: texture
// names are handed out from a counter and drawing does nothing.
package com.android.grafika.gles;

import java.util.concurrent.atomic.AtomicInteger;

public final class FullFrameRect {

    private static final AtomicInteger sNextTexture = new AtomicInteger(1);

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * A new texture name, distinct from those given before.
     */
    public int createTextureObject() {
        return sNextTexture.getAndIncrement();
    }

    /**
     * Draws nothing: the host has no GL.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
        mProgram = null;
    }
}
