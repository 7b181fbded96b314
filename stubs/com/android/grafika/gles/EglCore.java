/*
 * Stand-in for the small GL helper library that the delegate was built with, which can't be had
 * here; written from the delegate's calls. An EGL display and a GLES 2 context that shares the
 * given one.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

public final class EglCore {

    // flags bit: the config must feed a video encoder
    public static final int FLAG_RECORDABLE = 1;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    final EGLDisplay mDisplay;
    final EGLConfig mConfig;
    final EGLContext mContext;

    public EglCore(EGLContext sharedContext, int flags) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialise EGL: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }

        int recordable = (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE;
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config fits");
        }
        mConfig = configs[0];

        mContext = EGL14.eglCreateContext(mDisplay, mConfig, sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create a GLES 2 context: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Destroys only the context in this stub. Grafika's EglCore.release also unbinds the current
     * context, releases the EGL thread and terminates the display.
     */
    public void release() {
        EGL14.eglDestroyContext(mDisplay, mContext);
    }
}
