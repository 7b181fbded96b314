/*
 * Drives a streaming launch without a real GL thread. It takes the GLSurfaceView and its renderer
 * by reflection, gives the delegate a GL10 proxy that records calls and a counting EGL10, and
 * makes the surface-created, surface-changed and draw-frame calls itself. The tests cover the
 * virtual display and its presentation dialog, input forwarding and touch scaling, replay
 * recording started and stopped by local broadcasts, and lifecycle handling. Each test follows the
 * same order, launch, then surfaceReady, then draws or broadcasts, because the display and
 * presentation checks only hold after the surface calls.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.TestGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * A streaming launch, with the test playing the GL thread: Robolectric gives the GLSurfaceView no
 * surface, so its renderer is called here, as the GL thread would call it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStreamTest {

    /**
     * Local broadcast actions the delegate reacts to: one starts a recording into a given surface,
     * the other stops it.
     */
    private static final String NEW_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    private static final String STOP = "com.lanravo.replay.recording.stop_recording_service";

    // the calls that the delegate makes on the GL10 that it is handed
    private final List<String> glCalls = new ArrayList<>();
    /**
     * Each call is recorded as its name plus its arguments, for example "glViewport [0, 0, 320,
     * 414]". The handler returns null, so only GL10 methods with void or object results can be
     * called on the proxy without a NullPointerException.
     */
    private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                return null;
            });
    private final ScreenEgl egl10 = new ScreenEgl();
    /**
     * launch() replaces these, so a test that relaunches works on the newest activity.
     */
    private ActivityController<TestGameActivity> controller;
    private TestGameActivity game;
    private GLSurfaceView glView;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() {
        TestGameActivity.resetSdk();
    }

    private void launch() {
        controller = Robolectric.buildActivity(TestGameActivity.class).setup();
        game = controller.get();
        glView = (GLSurfaceView) ((ViewGroup) content().getChildAt(0)).getChildAt(0);
        // GLSurfaceView has no getter for its renderer, so the private field is read directly.
        renderer = ReflectionHelpers.getField(glView, "mRenderer");
    }

    private ViewGroup content() {
        return game.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    // What the GL thread does once the GLSurfaceView has its surface; the EGL10 that it would hand
    // the context factory is put in place by hand.
    private void surfaceReady(int width, int height) {
        ReflectionHelpers.setField(delegate(), "mEGL10", egl10);
        renderer.onSurfaceCreated(gl10, null);
        renderer.onSurfaceChanged(gl10, width, height);
        // Idling the main looper runs whatever the renderer posted to the UI thread before the
        // test makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the GL thread does when it loses its EGL context, as on a pause that can't keep it.
    private void loseContext() {
        GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(glView, "mEGLContextFactory");
        // Only the EGL10 matters here; the display and context are passed as null.
        factory.destroyContext(egl10, null, null);
    }

    private void drawFrames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(gl10);
        }
    }

    private int count(String call) {
        // Compares the whole recorded string, so the arguments must match too.
        return (int) glCalls.stream().filter(call::equals).count();
    }

    // Sends a local broadcast, then waits for what it queued on the GL thread.
    private void broadcast(Intent intent) throws InterruptedException {
        // sendBroadcastSync delivers to receivers on this thread before it returns, so only
        // GL-thread work is left to wait for.
        LocalBroadcastManager.getInstance(game).sendBroadcastSync(intent);
        CountDownLatch done = new CountDownLatch(1);
        // Queued events run in order, so once this one runs, whatever the broadcast queued has run
        // as well; the ten seconds bound a hang.
        glView.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static Intent recordInto(int width) {
        // The width comes from the Point's x; y is left at 0 and the height is derived instead, as
        // the recording test shows.
        return new Intent(NEW_SURFACE).putExtra("surface", new Surface(new SurfaceTexture(0))).putExtra("surface_size", new Point(width, 0));
    }

    private GameActivityDelegate delegate() {
        return GameActivityDelegate.getInstance(game);
    }

    @Test
    public void theGameIsShownOnAVirtualDisplayAndEachFrameIsDrawn() {
        launch();
        surfaceReady(320, 414);

        Display display = game.gameView.getDisplay();
        // The game view must sit on a virtual display named "lanravo", not the default, shown by a
        // presentation dialog and as wide as the 320-pixel surface.
        assertNotEquals(Display.DEFAULT_DISPLAY, display.getDisplayId());
        assertEquals("lanravo", display.getName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(320, game.gameView.getWidth());

        drawFrames(2);
        // Each frame sets the full-surface viewport once and flushes once.
        assertEquals(2, count("glViewport [0, 0, 320, 414]"));
        assertEquals(2, count("glFlush"));

        // after a lost context, the game is shown on a new virtual display and drawn again
        Dialog presentation = ShadowDialog.getLatestDialog();
        loseContext();
        surfaceReady(320, 414);
        drawFrames(1);
        // One more frame after the new surface raises the viewport count from 2 to 3.
        assertEquals(3, count("glViewport [0, 0, 320, 414]"));
        assertFalse(presentation.isShowing());
        assertNotEquals(display.getDisplayId(), game.gameView.getDisplay().getDisplayId());
    }

    private static void addDevice(int id, int source, int maxX, int maxY) {
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        // X runs from 0 to maxX and Y from 0 to maxY, so a range of 0..639 means a panel 640
        // pixels wide.
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setSources(source)
                .addMotionRange(MotionEvent.AXIS_X, source, 0, maxX, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, source, 0, maxY, 0, 0, 0).build());
    }

    private void touch(float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        // Touches go to the content's second child, the forwarding view laid over the GL view.
        content().getChildAt(1).dispatchTouchEvent(event);
    }

    @Test
    public void inputOnTheForwardingViewAndThePresentationReachesTheGame() {
        // A 640x940 touchscreen against the 320-wide portrait display halves x, and the expected
        // 300 to 150 shows y is halved as well.
        addDevice(2, InputDevice.SOURCE_TOUCHSCREEN, 639, 939);
        launch();
        surfaceReady(320, 414);
        View forwarding = content().getChildAt(1);
        // Focus on the game view, so key, trackball and unhandled-move events forwarded through
        // the presentation reach it.
        game.gameView.requestFocus();

        touch(200, 300);
        forwarding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        forwarding.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        MotionEvent joystick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        joystick.setSource(InputDevice.SOURCE_JOYSTICK);
        forwarding.dispatchGenericMotionEvent(joystick);
        forwarding.dispatchUnhandledMove(forwarding, View.FOCUS_DOWN);
        // A key sent to the presentation dialog itself lands in the activity's onKeyDown, not the
        // view's, as the last expected event shows.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));

        assertEquals(List.of("touch 100.0,150.0", "key " + KeyEvent.KEYCODE_A, "trackball", "generic motion",
                "unhandled move " + View.FOCUS_DOWN, "activity key " + KeyEvent.KEYCODE_BUTTON_A), game.events);
    }

    // The panel's larger axis maps to x in landscape and to y in portrait; a touchscreen is taken
    // before another device with motion ranges, which is taken when there is no touchscreen.
    @Test
    public void touchScaleFollowsTheOrientationAndPrefersTheTouchscreen() {
        // The joystick is added first, so choosing the touchscreen doesn't come from the order of
        // addition.
        addDevice(1, InputDevice.SOURCE_JOYSTICK, 99, 99);
        addDevice(2, InputDevice.SOURCE_TOUCHSCREEN, 639, 939);
        launch();
        surfaceReady(320, 414);
        touch(200, 300);
        assertEquals(List.of("touch 100.0,150.0"), game.events);

        // The activity is torn down fully and the statics reset before relaunching under new
        // qualifiers.
        controller.pause().stop().destroy();
        TestGameActivity.resetSdk();
        // "+land" turns the configuration to landscape for the next launch.
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        surfaceReady(470, 264);
        touch(200, 300);
        assertEquals(List.of("touch 100.0,150.0"), game.events);
        // In landscape, the 940-pixel axis maps to the display's 470 width and the 640 axis to its
        // 320 height, halving both: 200,300 arrives as 100,150.
        assertEquals(List.of(470, 320), List.of(game.gameView.getDisplay().getWidth(), game.gameView.getDisplay().getHeight()));

        controller.pause().stop().destroy();
        TestGameActivity.resetSdk();
        // Removing the touchscreen leaves only the 100x100 joystick, so x scales by 470/100 = 4.7
        // and y by 320/100 = 3.2, and 20,30 arrives as 94,96.
        shadowOf((InputManager) game.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(2);
        launch();
        surfaceReady(470, 264);
        touch(20, 30);
        assertEquals(List.of("touch 94.0,96.0"), game.events);
    }

    @Test
    public void aRecordingSurfaceGetsEveryOtherFrameAt60FpsUntilStopped() throws InterruptedException {
        launch();
        surfaceReady(320, 414);

        broadcast(recordInto(160));
        // The recording width is taken from the broadcast's Point x.
        assertEquals(160, (int) ReflectionHelpers.getField(delegate(), "mVideoWidth"));
        // 160 * 414 / 320 = 207, rounded to a multiple of 16
        assertEquals(208, (int) ReflectionHelpers.getField(delegate(), "mVideoHeight"));
        drawFrames(4);
        // At the default 60 Hz, every other frame is recorded, and each recorded frame ends by
        // making the screen surface current again, which ScreenEgl counts: four frames give two.
        assertEquals(2, egl10.screenRestores.get());

        broadcast(new Intent(STOP));
        // Stop drops the recording surface; later frames still draw to the screen (4 + 2 = 6
        // flushes) but record nothing.
        assertNull(ReflectionHelpers.getField(delegate(), "mRecordingWindowSurface"));
        drawFrames(2);
        assertEquals(2, egl10.screenRestores.get());
        assertEquals(6, count("glFlush"));

        // a recording after a lost context shares the new context, not the destroyed one
        Object core = ReflectionHelpers.getField(delegate(), "mEglCore");
        loseContext();
        surfaceReady(320, 414);
        broadcast(recordInto(160));
        // The recording surface's own EGL core must differ from the one held before the context
        // was lost.
        assertNotSame(core, ReflectionHelpers.getField(ReflectionHelpers.getField(delegate(), "mRecordingWindowSurface"), "mEglCore"));
    }

    @Test
    public void recordingIgnoresBroadcastsWhilePausedNeedsTheSizeAndTakesEachFrameBelow48Fps() throws InterruptedException {
        launch();
        // At 30 Hz the rate is below 48, so once a recording starts, every frame is recorded.
        shadowOf(game.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)).setRefreshRate(30);
        surfaceReady(320, 414);

        controller.pause();
        // A broadcast sent while paused is ignored: after resume, two frames give no restores.
        broadcast(recordInto(160));
        controller.resume();
        drawFrames(2);
        assertEquals(0, egl10.screenRestores.get());

        // Without surface_size the start fails, an ERROR line is logged under LanravoActivity, and
        // nothing is recorded.
        broadcast(new Intent(recordInto(160)).putExtra("surface_size", (Point) null));
        drawFrames(2);
        assertEquals(0, egl10.screenRestores.get());
        assertTrue(ShadowLog.getLogsForTag("LanravoActivity").stream()
                .anyMatch(item -> item.type == android.util.Log.ERROR && item.msg.startsWith("starting a replay recording")));

        broadcast(recordInto(160));
        drawFrames(2);
        // A valid broadcast after resume records every frame at 30 Hz: two frames, two restores.
        assertEquals(2, egl10.screenRestores.get());
    }

    @Test
    public void lifecycleGatesBroadcastsAddsTheStoppedTimeAndCleansUpOnDestroy() {
        launch();
        surfaceReady(320, 414);
        Dialog presentation = ShadowDialog.getLatestDialog();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(game);

        controller.pause().stop();
        long delta = ReflectionHelpers.getField(delegate(), "mPresentationTimeDelta");
        controller.restart().resume();
        // The delta grows across stop and restart, because the time spent stopped is added to it.
        assertTrue((long) ReflectionHelpers.getField(delegate(), "mPresentationTimeDelta") > delta);
        assertTrue(ShadowLog.getLogsForTag("LanravoActivity").stream().anyMatch(item -> item.msg.equals("STOP")));
        // sendBroadcast returns true only when a receiver matches, so the STOP receiver survives a
        // stop and restart.
        assertTrue(broadcasts.sendBroadcast(new Intent(STOP)));

        controller.pause().stop().destroy();
        // After destroy the presentation is dismissed, the GL view reference is cleared, and no
        // receiver is left for STOP.
        assertFalse(presentation.isShowing());
        assertNull(ReflectionHelpers.getField(delegate(), "mGLSurfaceView"));
        assertFalse(broadcasts.sendBroadcast(new Intent(STOP)));
    }

    @Test
    public void onlyTheThreeLandscapeRequestsCountAsLandscape() {
        // With no activity launched yet, it reports portrait.
        assertTrue(GameActivityDelegate.isPortraitOrientation());
        launch();
        for (int orientation : new int[]{ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE}) {
            game.setRequestedOrientation(orientation);
            assertFalse(GameActivityDelegate.isPortraitOrientation());
        }
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // SENSOR_LANDSCAPE is not one of the three checked values, so it reads as portrait.
        assertTrue(GameActivityDelegate.isPortraitOrientation());
    }
}
