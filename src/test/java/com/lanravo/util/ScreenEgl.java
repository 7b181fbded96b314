/*
 * Only three EGL10 calls do anything: eglMakeCurrent succeeds and adds to a counter,
 * eglGetCurrentSurface answers null, and eglDestroyContext succeeds. Every other method throws
 * UnsupportedOperationException, so any drawing path that reaches one fails the test at once.
 * GameStreamTest installs it into the delegate in surfaceReady and reads screenRestores after
 * drawing frames. Each test gets a fresh instance, because it is a field of the test object, so
 * counts never carry over between tests.
 */
package com.lanravo.util;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL10 that the GL thread hands the delegate's context factory. Robolectric loads EGL10 outside
 * its sandbox, where Android's own one can't start, so the tests give the delegate this one; it
 * counts how often the screen surface is made current again after a recording frame.
 */
class ScreenEgl implements EGL10 {

    /**
     * An AtomicInteger, because the count may be bumped on the GL thread while broadcast work runs
     * there and then read from the test thread.
     */
    final AtomicInteger screenRestores = new AtomicInteger();

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // Counts every call, whatever its arguments; the tests expect one per recorded frame, so
        // four frames at 60 Hz give two.
        screenRestores.incrementAndGet();
        return true;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        // Answers null whatever readdraw asks; eglMakeCurrent here ignores its arguments, so a
        // null surface changes nothing.
        return null;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        // Succeeds without doing anything, so loseContext can run the delegate's context teardown
        // to the end.
        return true;
    }

    // The rest is not called by the delegate while drawing.
    @Override public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
    @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
    @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { throw new UnsupportedOperationException(); }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
    @Override public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
    @Override public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
    @Override public EGLDisplay eglGetDisplay(Object n) { throw new UnsupportedOperationException(); }
    @Override public int eglGetError() { throw new UnsupportedOperationException(); }
    @Override public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
    @Override public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
    @Override public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
    @Override public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    @Override public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    @Override public boolean eglWaitNative(int e, Object b) { throw new UnsupportedOperationException(); }
}
