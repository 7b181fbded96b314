/*
 * Logs one fixed line when the game's view is in place; the tests count that line to check a
 * streaming launch reports readiness exactly once.
 */
package com.lanravo.util;

/**
 * Reports on the state of the game as the SDK sees it.
 */
public final class GameUtils {

    private static final String TAG = "GameUtils";

    private GameUtils() {
    }

    // The game's view is in place: called by GameActivityDelegate once it has wrapped the content view.
    public static void gameIsReady() {
        ContraUtils.log(TAG, "d", "game is ready");
    }
}
