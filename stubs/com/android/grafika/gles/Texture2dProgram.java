/*
 * Stand-in for the small GL helper library that the delegate was built with, which can't be had
 * here; written from the delegate's calls. A GLES 2 program that samples a texture through a
 * texture matrix.
 */
package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class Texture2dProgram {

    public enum ProgramType {
        // an external texture, such as a SurfaceTexture's
        TEXTURE_EXT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    final int mTextureTarget;
    final int mProgram;
    final int mPositionLocation;
    final int mTextureCoordLocation;
    final int mTexMatrixLocation;

    public Texture2dProgram(ProgramType programType) {
        // This stub ignores programType, and every program samples an external texture. Grafika's
        // constructor picks the texture target and fragment shader by type, covering 2D, external
        // and filtered variants.
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (mProgram == 0 || status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("unable to link the program: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (shader == 0 || status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("unable to compile a shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
