/*
 * Sits between a host activity and a game's content view and, unless pass-through is chosen,
 * streams the game through a virtual display. onCreate decides pass-through and builds a
 * GLSurfaceView with its renderer. setContentView wraps the game view in a holder, and when the GL
 * surface appears, GameRenderer creates the virtual display and a Presentation that shows the
 * holder on it. Each new virtual-display frame triggers a render that blits it to the screen and,
 * while a surface received by broadcast is active, into a recording. Touches on an overlay view
 * are rescaled and forwarded to the holder. UI, GL and handler threads share the instance's
 * fields.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.LanravoActivityInterface;
import com.lanravo.sync.YojimboSyncBridge;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Handle delegation of events from an LanravoActivity to a GameActivity If we are using surface streaming, this creates the GLSurfaceView and forces the game to draw into a VirtualDisplay
 * from which an image can be built out of GL calls
 */
@SuppressWarnings({"UnusedParameters", "WeakerAccess"})
public class GameActivityDelegate implements View.OnLayoutChangeListener {

    private static final String TAG = "LanravoActivity";

    // The single shared instance; being static, it keeps its GL, handler-thread and recording
    // state across the activities that use it.
    private static GameActivityDelegate sInstance;

    private View mGameView;
    // nanoTime stamp taken in onPause and again in onResume; onRestart measures the paused gap
    // from it.
    private long mPauseTime;
    // Total nanoseconds spent stopped since recording state was last reset, subtracted from frame
    // timestamps so the recorded video has no gap. Example: paused at 10 s and restarted at 15 s
    // adds 5,000,000,000.
    private long mPresentationTimeDelta;

    public final static String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public final static String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    public final static String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";

    // True between onResume and onPause; recording broadcasts that arrive while it is false are
    // ignored.
    private boolean mIsRunning;

    // Weak so the static singleton does not hold a finished activity; getInstance rebinds it on
    // every call.
    private WeakReference<Activity> mGameActivity;

    // Wraps the surface from the latest start broadcast; created and released on the GL thread.
    private WindowSurface mRecordingWindowSurface;
    // Viewport size used when drawing into the recording surface, set from the broadcast's
    // surface_size.
    private int mVideoWidth;
    private int mVideoHeight;

    // Refresh rate of the default display; at 48 Hz or more onDrawFrame records only every other
    // frame.
    private double mDisplayFps;

    // When true the game's view is set directly on the activity and none of the streaming objects
    // are built.
    private boolean mPassThrough = false;
    // Scale from raw touch-device coordinates to virtual-display pixels, applied to each forwarded
    // touch event; identity until createVirtualDisplay finds a device.
    private Matrix mEventMatrix = new Matrix();

    private IntentFilter mIntentFilter;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    // Orientation-adjusted virtual-display size: the width is the long side in landscape and the
    // short side in portrait. The height sizes the SurfaceTexture buffer.
    private int mWidthPixels, mHeightPixels;
    // Bound to a dedicated HandlerThread that receives the frame-available callbacks; created once
    // and kept for the singleton's life.
    private Handler mHandler;
    private EventForwardingView mEventForwardingView;
    private ViewGroup mGameViewHolder;
    // Consumer end of the virtual display; its frames are sampled through the external texture
    // mTextureId.
    private SurfaceTexture mVDSurfaceTexture;
    private long mRefreshPeriodNanos;
    private GLSurfaceView mGLSurfaceView;
    // Counts frames drawn without error; its low bit picks which frames go to the recording on
    // displays of 48 Hz or more.
    private long mFrameNum;
    // Volatile because these flags are written on the UI, main or GL thread and read by
    // onDrawFrame on the GL thread.
    private volatile boolean mIsRecording;
    private volatile boolean mIsDrawing;
    // Captured in createContext so onDrawFrame can make the screen surface current again after
    // drawing into the recording surface.
    private EGLContext mDrawingContext;
    private EGLDisplay mEGLDisplay;
    private EGL10 mEGL10;
    private GamePresentation mGamePresentation;
    // Shares the screen's EGL context with the recordable flag, so the recording WindowSurface can
    // sample the same texture.
    private EglCore mEglCore;
    private VirtualDisplay mVirtualDisplay;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    // Static so the sync match state and its overlay persist across activities that go through the
    // delegate.
    private static boolean sIsSyncMatchInProgress = false;
    private static View sSyncOverlayView;

    private GameActivityDelegate() {
    }

    // Creates the instance on first use and on every call rebinds it to the given activity, so the
    // most recent caller is the activity all later calls use. Synchronized on the class so two
    // first calls cannot create two instances.
    public static synchronized GameActivityDelegate getInstance(Activity baseActivity) {
        if (sInstance == null) {
            sInstance = new GameActivityDelegate();
        }

        sInstance.mGameActivity = new WeakReference<>(baseActivity);

        return sInstance;
    }

    /**
     * If we are using surface streaming, keeps the game view holder and the EventForwardingView in line with the vertical bounds of the GLSurfaceView
     *
     * @param v the view whose state is changing
     * @param left the new left position
     * @param top the new top position
     * @param right the new right position
     * @param bottom the new bottom position
     * @param oldLeft the previous left
     * @param oldTop the previous top
     * @param oldRight the previous right
     * @param oldBottom the previous bottom
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the vertical bounds are copied here; the holder's right edge is set from the GL
        // surface width in onSurfaceChanged and the presentation's onCreate.
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);

        mEventForwardingView.setBottom(bottom);
    }

    // Chooses between pass-through and streaming, then for streaming registers the recording
    // receiver and builds the GLSurfaceView. Must run before setContentView, which in streaming
    // mode adds mGLSurfaceView to the layout. Once mPassThrough is true nothing here runs.
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onCreate() {
        // Allow rejection of surface streaming
        if (!mPassThrough) {
            // Checks run in order and the first match wins: LG models starting LG-H9 and
            // pre-Lollipop devices pass through, a launch without the transient flag streams, and
            // a transient launch passes through only when the package name contains appium; any
            // other transient launch keeps the current value.
            if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
                mPassThrough = true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mPassThrough = true;
            } else if (!mGameActivity.get().getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
                mPassThrough = false;
            } else if (mGameActivity.get().getPackageName().contains("appium")) {
                // let tests run
                mPassThrough = true;
            }

            // Here begins the surface streaming path
            if (!mPassThrough) {
                // Both recording actions arrive through the process-local broadcast bus and go to
                // this one receiver.
                mBroadcastReceiver = new ActivityBroadcastReceiver();
                mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
                mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

                LocalBroadcastManager.getInstance(mGameActivity.get().getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

                // handler thread that receives the frame-available callbacks
                if (mHandler == null) {
                    // Created only when missing, since the singleton keeps mHandler across
                    // activities.
                    HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
                    thread.start();
                    mHandler = new Handler(thread.getLooper());
                }

                mGLSurfaceView = new GLSurfaceView(mGameActivity.get().getApplicationContext());
                // OpenGL ES 2.0 context for the external-texture blit program; preserving the
                // context on pause keeps the texture, virtual display and presentation alive
                // across a pause where the device allows it.
                mGLSurfaceView.setEGLContextClientVersion(2);
                mGLSurfaceView.setPreserveEGLContextOnPause(true);

                mGLSurfaceView.setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
                    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

                    @Override
                    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                        LanravoPreferences.instance();
                        // Saved so onDrawFrame can restore this context and the GL view's draw
                        // surface after rendering to the recording surface.
                        mEGL10 = egl;
                        mEGLDisplay = display;
                        mDrawingContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
                        return mDrawingContext;
                    }

                    @Override
                    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                        // After a context loss, the blit program, the drawing flag, the recording
                        // core, the virtual display and its presentation are reset, so the next
                        // onSurfaceCreated and onSurfaceChanged build them again in the new
                        // context. Releasing the display cancels the presentation shown on it.
                        egl.eglDestroyContext(display, context);
                        mFullFrameBlit = null;
                        mIsDrawing = false;
                        mIsRecording = false;
                        if (mEglCore != null) {
                            mEglCore.release();
                        }
                        mEglCore = null;
                        mVirtualDisplay.release();
                        mVirtualDisplay = null;
                        mGamePresentation = null;
                    }
                });

                GameRenderer renderer = new GameRenderer();
                mGLSurfaceView.setRenderer(renderer);
                // Renders only when onFrameAvailable requests it, so the screen redraws at the
                // virtual display's frame rate rather than continuously.
                mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
    }

    //create a virtual display for surface streaming
    private void createVirtualDisplay(boolean isLandscape) {
        // Does nothing once a display exists; destroyContext clears the field so a new display is
        // built after a context loss.
        if (mVirtualDisplay == null) {
            DisplayManager dm = (DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);

            Point pt = new Point();

            // The real size includes system decorations; its height becomes the virtual display's
            // height and the numerator of the touch y scale.
            display.getRealSize(pt);
            mWidthPixels = pt.x;
            int heightPixels = pt.y;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            mDisplayFps = display.getRefreshRate();
            // Period of one refresh in nanoseconds; for example 60 Hz gives Math.round(1e9 / 60) =
            // 16,666,667.
            mRefreshPeriodNanos = Math.round(1000000000d / mDisplayFps);

            // we control rotation for game, so ensure real width and height to be bigger than smaller for rotation purposes
            mWidthPixels = isLandscape ? Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            // Example: real metrics of 1080 by 2340 give 2340 by 1080 for landscape and 1080 by
            // 2340 for portrait, however the device is held.
            mHeightPixels = isLandscape ? Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);

            int[] ids = InputDevice.getDeviceIds();
            // A touchscreen is preferred; otherwise the first device reporting any motion range is
            // used, and with neither the event matrix is left unchanged.
            InputDevice inputDevice = findTouchScreenDevice(ids);
            if (inputDevice == null) {
                inputDevice = findMotionRangeDevice(ids);
            }

            if (inputDevice != null) {
                InputDevice.MotionRange rx = null;
                InputDevice.MotionRange ry = null;

                if (isLandscape) {
                    // The axis with the larger maximum is taken as the long side, so a panel that
                    // reports its axes swapped relative to the requested orientation is still
                    // matched to the right pixel dimension.
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
                        //x is bigger
                        rx = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        ry = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        // y is bigger
                        rx = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        ry = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                } else {
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
                        //y is bigger
                        rx = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        ry = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        // x is bigger
                        rx = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        ry = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                }

                // Maps raw range 0..max onto pixels. Example: mWidthPixels 1080 and an x maximum
                // of 4095 give 1080 / 4096, about 0.264, so raw 2048 becomes pixel 540. The y
                // scale divides the real-size height, not mHeightPixels.
                float xScale = mWidthPixels / (1 + rx.getMax());
                float yScale = heightPixels / (1 + ry.getMax());

                mEventMatrix.setScale(xScale, yScale);
            }

            // A presentation display that shows only its own content; it starts with no surface,
            // which onSurfaceChanged attaches later. Its size is the adjusted width with the
            // real-size height.
            mVirtualDisplay = dm.createVirtualDisplay("lanravo", mWidthPixels, heightPixels, displayMetrics.densityDpi, null,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        }
    }

    // Returns the first device whose sources include the touchscreen bit, or null when none does
    // or ids is empty; resetting to null after each miss keeps a non-matching last device from
    // being returned.
    private InputDevice findTouchScreenDevice(int[] ids) {
        InputDevice inputDevice = null;
        for (int id : ids) {
            inputDevice = InputDevice.getDevice(id);
            int source = inputDevice.getSources();

            if ((source & InputDevice.SOURCE_TOUCHSCREEN) != 0) {
                break;
            }

            inputDevice = null;
        }
        return inputDevice;
    }

    // Same scan as findTouchScreenDevice, but accepts the first device with at least one motion
    // range; null when none qualifies.
    private InputDevice findMotionRangeDevice(int[] ids) {
        InputDevice inputDevice = null;
        for (int id : ids) {
            inputDevice = InputDevice.getDevice(id);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                break;
            }

            inputDevice = null;
        }
        return inputDevice;
    }

    // Setter for sIsSyncMatchInProgress
    public static void setSyncMatchInProgress() {
        // Only sets the flag; cleanupSyncMatchState is where it is cleared. onResume, onPause and
        // setContentView read it.
        sIsSyncMatchInProgress = true;
    }

    public static void cleanupSyncMatchState() {
        // Hides any overlay added by setContentView and clears the overlay's singleton so the next
        // sync match builds a fresh one.
        sIsSyncMatchInProgress = false;
        if (sSyncOverlayView != null) {
            sSyncOverlayView.setVisibility(View.GONE);
        }
        SyncOverlayView.clearInstance();
    }

    // Resumes the GL thread when streaming and marks the activity running so recording broadcasts
    // are acted on again.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onResume() {
        mPauseTime = System.nanoTime();

        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
        if (sIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }

        ContraUtils.log(TAG, "d", "RESUME");

        mIsRunning = true;
    }

    // Clearing mIsRunning first makes the receiver ignore recording broadcasts from here on.
    // Synchronized with the stop-recording task, which resets mPauseTime under the same lock.
    public synchronized void onPause() {
        mIsRunning = false;
        mPauseTime = System.nanoTime();

        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
        if (sIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }

        ContraUtils.log(TAG, "d", "PAUSE");
    }

    public void onStop() {
        ContraUtils.log(TAG, "d", "STOP");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onRestart() {
        if (!mPassThrough) {
            // Android calls onRestart before onStart and onResume, so mPauseTime still holds the
            // onPause stamp and the gap covers the whole stop; onResume overwrites the stamp
            // afterwards.
            mPresentationTimeDelta = mPresentationTimeDelta + (System.nanoTime() - mPauseTime);
        }
    }

    /**
     * ascertain if view needs to be wrapped in a GLSurfaceView
     *
     * @param view to contain the game
     */
    public void setContentView(View view) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(view);
        } else {
            mGameView = view;

            // get all the views we must nest to wrangle these into a virtual display
            FrameLayout surfaceViewHolder = new FrameLayout(mGameActivity.get());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The holder wraps the game view but is not attached to the activity; the
            // presentation's onCreate later moves it onto the virtual display, while the activity
            // shows only the GL surface holder and the forwarding overlay.
            mGameViewHolder = new FrameLayout(mGameActivity.get());
            mGameViewHolder.setLayoutParams(layoutParams);
            mGameViewHolder.addView(view);
            // mGLSurfaceView must already exist, so onCreate has to have run in streaming mode
            // first.
            surfaceViewHolder.addView(mGLSurfaceView);

            // Add sync overlay to frame layout if a sync match is currently in progress.
            // Analytics must also be enabled/on (sync analytics status > 0) in order to see overlay.
            if (sIsSyncMatchInProgress && mGameActivity != null && mGameActivity.get() != null
                    && LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
                sSyncOverlayView = SyncOverlayView.getInstance(mGameActivity.get(), mGameViewHolder);
                YojimboSyncBridge.startAnalytics();
            }

            // Added on top of the GL view with addContentView so it receives the input meant for
            // the game and passes it to the holder.
            mEventForwardingView = new EventForwardingView(mGameActivity.get());
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(surfaceViewHolder);
            mGameActivity.get().addContentView(mEventForwardingView, layoutParams);

            mEventForwardingView.setScaleY(1);

            // Registered last, once the holder and overlay exist, because onLayoutChange writes to
            // both.
            mGLSurfaceView.addOnLayoutChangeListener(this);

            GameUtils.gameIsReady();
        }
    }

    /**
     * if we are passing through, simply set content view, else inflate the view from the id and wrap it with the setContentView above
     *
     * @param viewId id for the view
     */
    public void setContentView(int viewId) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(viewId);
        } else {
            // Inflated without a parent, since setContentView(View) places it in the holder.
            final View view = mGameActivity.get().getLayoutInflater().inflate(viewId, null);
            setContentView(view);
        }
    }

    /**
     * If we are using surface streaming, the view is looked up in the game view holder
     *
     * @return the view (if available)
     */
    public View findViewById(int id) {
        // In streaming mode the game's views live in the holder shown on the presentation rather
        // than in the activity, so lookups go there; setContentView must have run first.
        return mPassThrough ? ((LanravoActivityInterface) mGameActivity.get()).findViewByIdInternal(id) : mGameViewHolder.findViewById(id);
    }

    // Dismisses the presentation and drops the view references, then unregisters the receiver and
    // clears the activity reference, so getInstance must be called again before the delegate
    // serves another activity.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }

        mGameViewHolder = null;
        mGLSurfaceView = null;
        mEventForwardingView = null;
        LocalBroadcastManager.getInstance(mGameActivity.get()).unregisterReceiver(mBroadcastReceiver);
        mGameActivity = null;
    }

    private static void drawExtra(GL10 gl, long presentationTime, int width, int height, int viewportHeight) {
        int val = (int) ((presentationTime >> 29) % 4);
        if (val != 0) {
            gl.glClearColor(0.78f, 0f, 0f, 1f);
            gl.glEnable(GL10.GL_SCISSOR_TEST);

            int scissorX = height / 2;
            int scissorY = viewportHeight - (int) (height * 1.5);
            gl.glScissor(scissorX, scissorY, width, height);
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            gl.glDisable(GL10.GL_SCISSOR_TEST);
        }
    }

    // True unless the activity requested one of the three landscape constants checked; with no
    // live activity, or an unspecified request, it reports portrait.
    private boolean isPortrait() {
        if (mGameActivity != null && mGameActivity.get() != null) {
            int orientation = mGameActivity.get().getRequestedOrientation();
            return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                    orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                    orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        }
        return true;
    }

    // Static entry point for other classes; reports portrait when no instance exists yet.
    static boolean isPortraitOrientation() {
        return sInstance != null ? sInstance.isPortrait() : true;
    }

    /**
     * view to put onto a presentation to get the events and forward them onto the game
     */
    private class EventForwardingView extends View {

        public EventForwardingView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Transforms the event in place, so the caller's MotionEvent now holds virtual-display
            // pixel coordinates; only touch events are rescaled, the other dispatches below
            // forward unchanged.
            event.transform(mEventMatrix);

            return mGameViewHolder.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchDragEvent(DragEvent event) {
            return mGameViewHolder.dispatchDragEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mGameViewHolder.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEventPreIme(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mGameViewHolder.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchUnhandledMove(View focused, int direction) {
            return mGameViewHolder.dispatchUnhandledMove(focused, direction);
        }
    }

    /**
     * draws the virtual display's frames onto the GLSurfaceView and, while recording, onto the recording surface
     */
    class GameRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Reused for each frame's SurfaceTexture transform so no array is allocated per frame.
         */
        private final float[] mTempMatrix = new float[16];
        private boolean mOpenGLInited = false;

        // called when surface created, can be called post surface destroy
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mOpenGLInited = true;
            // Runs on the GL thread. The old SurfaceTexture is released and cleared so
            // onSurfaceChanged builds a new one in the current context and reattaches the virtual
            // display. The blit program and texture are rebuilt only after destroyContext has
            // cleared them.
            if (mVDSurfaceTexture != null) {
                mVDSurfaceTexture.release();
            }
            mVDSurfaceTexture = null;

            if (mFullFrameBlit == null) {
                mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
            }
        }

        // called when surface changes or is created
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Creates, in order and each only when missing, the recordable EGL core, the virtual
            // display, the SurfaceTexture feeding it and the presentation; each later step uses
            // fields set by an earlier one.
            if (mEglCore == null) {
                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
            }

            if (mVirtualDisplay == null) {
                // Landscape when the GL surface is wider than tall, which fixes the orientation of
                // mWidthPixels and mHeightPixels.
                createVirtualDisplay(width > height);
            }

            if (mVDSurfaceTexture == null) {
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mHeightPixels);

                Surface surface = new Surface(mVDSurfaceTexture);
                mVirtualDisplay.setSurface(surface);
                // Callbacks run on mHandler's thread rather than the GL thread and only request a
                // render.
                mVDSurfaceTexture.setOnFrameAvailableListener(GameRenderer.this, mHandler);
            }

            if (mGamePresentation == null) {
                // Presentation is a Dialog built with the activity, so creation and show are
                // posted from the GL thread to the view's UI thread. mIsDrawing becomes true only
                // after show, so onDrawFrame draws nothing until then.
                mGLSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        mGameViewHolder.setRight(width);
                        mGameViewHolder.setBottom(height);

                        mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());

                        int[] coordinates = {0, 0};
                        mGLSurfaceView.getLocationInWindow(coordinates);
                        // Shifting the overlay by the negated window position of the GL view
                        // aligns its origin with the window's, and its height is then set to the
                        // holder's height.
                        mEventForwardingView.setTranslationX(-coordinates[0]);
                        mEventForwardingView.setTranslationY(-coordinates[1]);
                        mEventForwardingView.setBottom(mEventForwardingView.getTop() + mGameViewHolder.getHeight());

                        mGamePresentation.show();
                        mIsDrawing = true;
                    }
                });
            }
        }

        // called for each requested render; updateTexImage latches the latest frame of the virtual display
        @Override
        public void onDrawFrame(GL10 gl) {
            // Before the presentation is shown, each pending frame is still latched and discarded
            // so the virtual display's output keeps being consumed.
            if (!mIsDrawing) {
                mVDSurfaceTexture.updateTexImage();
                return;
            }

            // Used as the recording's presentation time after subtracting mPresentationTimeDelta,
            // so time spent stopped does not appear in the video.
            long timeStampNanos = mVDSurfaceTexture.getTimestamp();
            int viewportHeight = mGLSurfaceView.getHeight();
            try {
                mVDSurfaceTexture.updateTexImage();
                mVDSurfaceTexture.getTransformMatrix(mTempMatrix);
                // map into real size for screen, and full size for recording, use textureID to draw
                gl.glViewport(0, 0, mWidthPixels, viewportHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

                gl.glFlush();

                if (mIsRecording) {
                    // must set context to recording surface now for the recording context
                    if ((mDisplayFps < 48 || (mFrameNum & 1) == 0) && mRecordingWindowSurface != null) {
                        // The GL view's draw surface is saved so that it and mDrawingContext can
                        // be made current again before GLSurfaceView finishes the frame.
                        EGLSurface drawSurface = mEGL10.eglGetCurrentSurface(EGL10.EGL_DRAW);
                        mRecordingWindowSurface.makeCurrent();
                        mRecordingWindowSurface.setPresentationTime(timeStampNanos - mPresentationTimeDelta);
                        GLES20.glClearColor(0f, 0f, 0f, 1f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        // Cleared to black, then drawn at the video size, which differs from the
                        // screen viewport.
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                        mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                        mRecordingWindowSurface.swapBuffers();
                        mEGL10.eglMakeCurrent(mEGLDisplay, drawSurface, drawSurface, mDrawingContext);
                    }
                }
                // Counted only after a frame draws without exception, so a failed frame does not
                // shift the recording parity.
                mFrameNum++;
            } catch (RuntimeException e) {
                // A failed frame is logged and skipped; the renderer keeps running.
                ContraUtils.log(TAG, "e", e, "drawing a replay frame");
            }
        }

        // request a redraw whenever the virtual display produces a new frame
        @Override
        public void onFrameAvailable(SurfaceTexture surface) {
            // Runs on mHandler's thread; the null check covers onDestroy having dropped the view.
            if (mGLSurfaceView != null) {
                mGLSurfaceView.requestRender();
            }
        }
    }

    // Dialog shown on the virtual display that hosts the game's view holder; its key events go to
    // the activity and are always reported as handled.
    private class GamePresentation extends Presentation {
        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            mGameActivity.get().dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // detach the game view holder from its current parent, then show it in the presentation at real size
            final ViewParent contentView = mGameViewHolder.getParent();
            if (contentView instanceof ViewGroup) {
                ((ViewGroup) contentView).removeView(mGameViewHolder);
            }

            setContentView(mGameViewHolder);
            //set children bottom to be the size of the one picture view available
            mGameViewHolder.setTop(0);
            // The holder takes the GL view's size, so the game lays out at the same size it is
            // shown at.
            mGameViewHolder.setBottom(mGLSurfaceView.getHeight());
            mGameViewHolder.setRight(mGLSurfaceView.getWidth());

            // Not cancelable, so it cannot be closed by a cancel and stays up until dismissed.
            setCancelable(false);
        }
    }

    // Handles the start and stop recording broadcasts; EGL work is queued to the GL thread, where
    // the drawing context is current.
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!mIsRunning) {
                return;
            }

            // Start: expects a Surface extra named surface and a Point extra named surface_size
            // whose x is the video width.
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {

                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Surface inputSurface = intent.getParcelableExtra("surface");
                            // Built here as well in case a recording starts before
                            // onSurfaceChanged has created it.
                            if (mEglCore == null) {
                                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
                            }

                            //release the last saved video surface
                            if (mRecordingWindowSurface != null) {
                                mRecordingWindowSurface.release();
                            }

                            //wrap the new recording surface
                            mRecordingWindowSurface = new WindowSurface(mEglCore, inputSurface, false);

                            Point videoSize = intent.getParcelableExtra("surface_size");

                            // we need to scale the height the same as the GLView is scaled to keep ratio, rounded to a multiple of 16
                            videoSize.y = (int) ((double) videoSize.x * mGLSurfaceView.getHeight() / mGLSurfaceView.getWidth());
                            videoSize.y = (int) Math.round(videoSize.y / 16d) * 16;

                            mVideoWidth = videoSize.x;
                            mVideoHeight = videoSize.y;

                            // Set last, so a failure in any step above is only logged and leaves
                            // mIsRecording as it was.
                            mIsRecording = true;
                        } catch (RuntimeException e) {
                            ContraUtils.log(TAG, "e", e, "starting a replay recording");
                        }
                    }
                });
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // Stop: the flag is cleared at once on the receiving thread so the next frame
                // skips recording, and the surface is released later on the GL thread. A stop
                // while not recording does nothing.
                if (mIsRecording) {
                    mIsRecording = false;
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Holds the same monitor as onPause so these resets do not interleave
                            // with its write to mPauseTime; the pause delta starts over for the
                            // next recording.
                            synchronized (GameActivityDelegate.this) {
                                mPauseTime = 0;
                                mPresentationTimeDelta = 0;

                                if (mRecordingWindowSurface != null) {
                                    mRecordingWindowSurface.release();
                                }
                                mRecordingWindowSurface = null;
                            }
                        }
                    });
                }
            }
        }
    }
}
