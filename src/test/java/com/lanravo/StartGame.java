/*
 * Prints one line per launch that names the class of the content's first child and whether
 * findViewById returned the game view. The pass-through run should print GameView and "finds the
 * game view", and the streaming run prints the wrapper's class instead.
 */
package com.lanravo;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: launches a game's activity that extends LanravoActivity under Robolectric, as Android
 * would, once streaming and once passing through, and prints what findViewById finds. It runs only
 * when named, as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void streaming() {
        launch("streaming");
    }

    @Test
    public void passThroughOnAnLgH910() {
        // ShadowBuild values hold for this test only, since Robolectric resets them between tests.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LG-H910");
        launch("pass-through");
    }

    private static void launch(String mode) {
        // Resets first, because a delegate left in the static by an earlier launch in the same
        // process would be reused.
        TestGameActivity.resetSdk();
        TestGameActivity game = Robolectric.buildActivity(TestGameActivity.class).setup().get();
        View found = game.findViewById(TestGameActivity.GAME_VIEW_ID);
        ViewGroup content = game.getWindow().getDecorView().findViewById(android.R.id.content);
        // If the lookup fails, found is null and the line ends "finds null".
        System.out.println(mode + " launch: the activity shows " + content.getChildAt(0).getClass().getSimpleName()
                + "; findViewById(game view id) " + (found == game.gameView ? "finds the game view" : "finds " + found));
    }
}
