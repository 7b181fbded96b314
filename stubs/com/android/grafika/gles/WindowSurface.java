/*
 * Stand-in for the small GL helper library that the delegate was built with, which can't be had
 * here; written from the delegate's calls. An EGL window surface on an Android Surface.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public final class WindowSurface {

    private final EglCore mEglCore;
    private final Surface mSurface;
    private final boolean mReleaseSurface;
    private EGLSurface mEglSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        if (surface == null) {
            throw new IllegalArgumentException("no surface to draw into");
        }
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEglSurface = EGL14.eglCreateWindowSurface(eglCore.mDisplay, eglCore.mConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create a window surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEglCore.mDisplay, mEglSurface, mEglSurface, mEglCore.mContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void setPresentationTime(long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(mEglCore.mDisplay, mEglSurface, nanoseconds);
    }

    /**
     * This stub returns nothing and drops the result of eglSwapBuffers. Grafika's swapBuffers
     * returns that boolean and logs a warning when it fails.
     */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(mEglCore.mDisplay, mEglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(mEglCore.mDisplay, mEglSurface);
        mEglSurface = EGL14.EGL_NO_SURFACE;
        if (mReleaseSurface) {
            mSurface.release();
        }
    }
}
