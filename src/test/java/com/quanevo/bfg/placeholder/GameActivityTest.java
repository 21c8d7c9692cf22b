/*
 * Robolectric tests check two things: that creating GameActivity starts MoreGames, and that the
 * DeUnlockGame button on the More Games screen stores IsGameUnlocked as false. The second test
 * gets GameActivity created through MoreGamesTest.open, which sets the static preferences that the
 * test reads and writes.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.quanevo.bfg.placeholder.UI.MoreGames;
import com.quanevo.bfg.placeholder.UI.MoreGamesTest;
import com.quanevo.cc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void launchOpensMoreGames() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(MoreGames.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deUnlockGameLocksTheGame() throws IOException {
        MoreGames moreGames = MoreGamesTest.open(true, true);
        GameActivity.m_SharedPreferences.edit().putBoolean("IsGameUnlocked", true).apply();
        moreGames.findViewById(R.id.DeUnlockGame).performClick();
        // The default of true makes the test pass only if the key was stored as false, not merely
        // absent.
        assertFalse(GameActivity.m_SharedPreferences.getBoolean("IsGameUnlocked", true));
    }
}
