package com.lanravo.util;

/**
 * The state of the game as the SDK sees it.
 */
public final class GameUtils {

    private static final String TAG = "GameUtils";

    private static volatile boolean sGameIsReady;

    private GameUtils() {
    }

    // The game's view is in place: set by GameActivityDelegate once it has wrapped the content view.
    public static void gameIsReady() {
        sGameIsReady = true;
        ContraUtils.log(TAG, "d", "game is ready");
    }
}
