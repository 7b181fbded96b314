/*
 * Launches TestGameActivity through its lifecycle under Robolectric and reads the window's content
 * view to see which mode the delegate chose. In pass-through, the game view is the content's first
 * child. In streaming, a container holding a GLSurfaceView comes first and a forwarding view
 * second, while the game view sits in a holder outside the hierarchy. The sync-match tests count
 * log lines to check the pause and resume reports and the overlay. resetSdk runs before each test
 * because the delegate, the overlay and the broadcast manager are process-wide statics.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.SyncOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Launches a game's activity as Android would and follows what LanravoActivity hands the delegate. */
@RunWith(RobolectricTestRunner.class)
public class LanravoActivityTest {

    @Before
    public void setUp() {
        TestGameActivity.resetSdk();
    }

    private static ActivityController<TestGameActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the delegate has seen
        // onCreate and onResume before a test looks.
        return Robolectric.buildActivity(TestGameActivity.class, intent).setup();
    }

    private static ViewGroup content(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private static int logged(String tag, String message) {
        // Counts exact message matches under one tag across the whole test, so a count of 1 means
        // the line was logged exactly once.
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void passThroughLaunchHandsTheContentStraightToTheActivity() {
        // Manufacturer and model that the delegate passes through on; "lge" in the branch test
        // also passes, so case doesn't matter for the manufacturer.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LG-H910");

        TestGameActivity game = launch(new Intent()).get();
        assertSame(game.gameView, content(game).getChildAt(0));
        assertSame(game.gameView, game.findViewById(TestGameActivity.GAME_VIEW_ID));

        TestGameActivity inflated = launch(new Intent().putExtra(TestGameActivity.EXTRA_LAYOUT, android.R.layout.simple_list_item_1)).get();
        // With a layout resource, the content's first child is the inflated TextView itself, and
        // the delegate's lookup finds it by android.R.id.text1.
        assertSame(content(inflated).getChildAt(0), inflated.findViewById(android.R.id.text1));
    }

    @Test
    public void streamingLaunchShowsTheGlViewAndKeepsTheGameInAHolder() {
        TestGameActivity game = launch(new Intent()).get();
        ViewGroup content = content(game);
        // In streaming, the content's first child is a container whose first child is the
        // GLSurfaceView.
        GLSurfaceView glView = (GLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        View forwarding = content.getChildAt(1);
        View holder = (View) game.gameView.getParent();

        // Frames are drawn when requested, not continuously.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
        assertEquals(2, content.getChildCount());
        // The holder has no parent and so is outside the activity's hierarchy, yet findViewById
        // still reaches the game view through the delegate.
        assertNull(holder.getParent());
        assertSame(game.gameView, game.findViewById(TestGameActivity.GAME_VIEW_ID));
        assertEquals(1, logged("GameUtils", "game is ready"));

        // Laying out the GL view from 20 to 300 must move the holder to the same top and bottom,
        // and end the forwarding view at 300 too.
        glView.layout(0, 20, glView.getWidth(), 300);
        assertEquals(20, holder.getTop());
        assertEquals(300, holder.getBottom());
        assertEquals(300, forwarding.getBottom());

        TestGameActivity inflated = launch(new Intent().putExtra(TestGameActivity.EXTRA_LAYOUT, android.R.layout.simple_list_item_1)).get();
        View text = inflated.findViewById(android.R.id.text1);
        assertNotNull(text);
        // The inflated view is wrapped as well: the content's first child is again the GL
        // container, not the TextView.
        assertFalse(content(inflated).getChildAt(0) == text);
        assertTrue(((ViewGroup) content(inflated).getChildAt(0)).getChildAt(0) instanceof GLSurfaceView);
    }

    // Each branch of the pass-through choice that Robolectric can set.
    @Test
    public void passThroughIsChosenByDeviceOrByTheTransientFlagFromAnAppiumPackage() {
        Intent transientLaunch = new Intent().putExtra(GameActivityDelegate.TRANSIENT_ACTIVITY_FLAG, true);
        Intent appiumLaunch = new Intent().putExtra(TestGameActivity.EXTRA_PACKAGE, "io.appium.uiautomator2");

        // The copy carries both extras, and only both together pass through; the transient flag
        // alone or the package alone streams.
        assertTrue(passesThrough(new Intent(transientLaunch).putExtras(appiumLaunch)));
        assertFalse(passesThrough(transientLaunch));
        assertFalse(passesThrough(appiumLaunch));

        ShadowBuild.setManufacturer("lge");
        ShadowBuild.setModel("LG-H930");
        assertTrue(passesThrough(new Intent()));
        // Same manufacturer but a different model streams, so the model must match as well.
        ShadowBuild.setModel("LG-G710");
        assertFalse(passesThrough(new Intent()));
    }

    private static boolean passesThrough(Intent intent) {
        // Resets on each call so the delegate left by the previous launch isn't reused.
        TestGameActivity.resetSdk();
        TestGameActivity game = launch(intent).get();
        // Pass-through is read from the layout: the game view is the content's first child only
        // when nothing wraps it.
        return content(game).getChildAt(0) == game.gameView;
    }

    @Test
    public void syncMatchReportsPauseAndResumeAndShowsTheOverlayWithAnalyticsOn() {
        // Both settings are in place before launch, so they hold from the first lifecycle call.
        GameActivityDelegate.setSyncMatchInProgress();
        LanravoPreferences.instance().setSyncAnalyticsStatus(1);
        ActivityController<TestGameActivity> controller = launch(new Intent());

        // The overlay is the holder's second child, after the game view.
        View overlay = ((ViewGroup) controller.get().gameView.getParent()).getChildAt(1);
        assertTrue(overlay instanceof SyncOverlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1, logged("YojimboSyncBridge", "analytics started"));
        assertEquals(1, logged("YojimboSyncBridge", "activity resumed"));

        controller.pause();
        assertEquals(1, logged("YojimboSyncBridge", "activity paused"));

        // Cleanup hides the overlay and takes it out of the holder.
        GameActivityDelegate.cleanupSyncMatchState();
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(overlay.getParent());
        controller.resume();
        // The count stays at the 1 from launch, so a resume after cleanup reports nothing.
        assertEquals(1, logged("YojimboSyncBridge", "activity resumed"));
    }

    @Test
    public void syncOverlayStaysOffWithAnalyticsOff() {
        GameActivityDelegate.setSyncMatchInProgress();
        ActivityController<TestGameActivity> controller = launch(new Intent());

        // With the status left at 0 by resetSdk, the holder keeps only the game view, yet the
        // pause is still reported, so that report depends on the sync match alone.
        assertEquals(1, ((ViewGroup) controller.get().gameView.getParent()).getChildCount());
        assertEquals(0, logged("YojimboSyncBridge", "analytics started"));
        controller.pause();
        assertEquals(1, logged("YojimboSyncBridge", "activity paused"));
    }
}
