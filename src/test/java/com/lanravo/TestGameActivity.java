/*
 * A sample game for the tests. Its onCreate either inflates a layout named by an intent extra or
 * builds a focusable GameView with a fixed id. The view and the activity each record the input
 * they receive into events, so tests can see where forwarded input landed. An extra can override
 * getPackageName so a launch can pose as another package, and resetSdk clears the static SDK state
 * between launches.
 */
package com.lanravo;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A game as a developer writes one: it extends LanravoActivity and sets its content in onCreate. */
public class TestGameActivity extends LanravoActivity {

    public static final String EXTRA_LAYOUT = "test.layout";
    public static final String EXTRA_PACKAGE = "test.package";
    /**
     * A fixed id set on the built view, so tests can look it up with findViewById.
     */
    public static final int GAME_VIEW_ID = 0x7f0a0001;

    /**
     * Stays null when the layout extra is used, since then no GameView is made.
     */
    public View gameView;
    // what reached the game: its view's input, and keys that reached the activity
    public final List<String> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first, so the delegate has had its onCreate before the content is
        // set.
        super.onCreate(savedInstanceState);
        // 0 means no extra was given; 0 is never a valid resource id.
        int layout = getIntent().getIntExtra(EXTRA_LAYOUT, 0);
        if (layout != 0) {
            setContentView(layout);
        } else {
            gameView = new GameView();
            gameView.setId(GAME_VIEW_ID);
            setContentView(gameView);
        }
    }

    @Override
    public String getPackageName() {
        // Falls back to the real package name when there is no intent yet or no extra.
        String name = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PACKAGE);
        return name != null ? name : super.getPackageName();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        events.add("activity key " + keyCode);
        // Returning true marks the key as handled, so it stops here.
        return true;
    }

    private class GameView extends View {
        GameView() {
            super(TestGameActivity.this);
            // Focusable, so requestFocus can make it the target of key, trackball and
            // unhandled-move events.
            setFocusable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Records the coordinates as received, so tests see the scaling applied on the way in,
            // for example "touch 100.0,150.0".
            events.add("touch " + event.getX() + "," + event.getY());
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            events.add("key " + keyCode);
            return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            events.add("trackball");
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            events.add("generic motion");
            return true;
        }

        @Override
        public boolean dispatchUnhandledMove(View focused, int direction) {
            events.add("unhandled move " + direction);
            return true;
        }
    }

    /** The SDK's state lives for the process; each test starts from a fresh one. */
    public static void resetSdk() {
        // Nulling these statics by reflection makes the next getInstance build fresh objects;
        // dropping the broadcast manager's singleton also discards receivers registered by earlier
        // activities.
        ReflectionHelpers.setStaticField(GameActivityDelegate.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GameActivityDelegate.class, "sSyncOverlayView", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs after the delegate is cleared and ends any sync match state an earlier test set.
        GameActivityDelegate.cleanupSyncMatchState();
        LanravoPreferences.instance().setSyncAnalyticsStatus(0);
    }
}
