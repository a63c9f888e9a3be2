// Stand-in for com.android.grafika.gles.Texture2dProgram (Grafika's GL helpers, not served by any
// registry). Plain stand-in for the GL renderer, written from CameraLiveActivity's calls: it keeps
// the program type and compiles no shader.
package com.android.grafika.gles;

public final class Texture2dProgram {

    public enum ProgramType {
        /**
         * Draws an external (camera) texture.
         */
        TEXTURE_EXT
    }

    private final ProgramType mProgramType;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
    }
}
