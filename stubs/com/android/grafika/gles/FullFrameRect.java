/*
 * Stand-in for the small GL helper library that the delegate was built with, which can't be had
 * here; written from the delegate's calls. A quad that fills the viewport, drawn with a
 * Texture2dProgram.
 */
package com.android.grafika.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * This stub has no release method, so its program is never deleted, unlike grafika's
 * FullFrameRect.release(boolean).
 */
public final class FullFrameRect {

    // x, y, s, t for a triangle strip over the whole viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    private static final int STRIDE = 4 * 4;

    private final Texture2dProgram mProgram;
    private final FloatBuffer mQuad;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mProgram.mTextureTarget, textures[0]);
        GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mProgram.mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * This stub checks no GL errors. Grafika draws through Texture2dProgram.draw, which calls
     * GlUtil.checkGlError after its steps and throws on an error.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(mProgram.mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mProgram.mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(mProgram.mTexMatrixLocation, 1, false, texMatrix, 0);

        mQuad.position(0);
        GLES20.glVertexAttribPointer(mProgram.mPositionLocation, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(mProgram.mPositionLocation);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(mProgram.mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(mProgram.mTextureCoordLocation);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mProgram.mPositionLocation);
        GLES20.glDisableVertexAttribArray(mProgram.mTextureCoordLocation);
        GLES20.glBindTexture(mProgram.mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
