/*
 * Follows the extra coin mode in order on one launch. First the title entry is refused on a new
 * save, then the last side quest unlocks it, then a normal run ends in the player's death. After
 * that a coin run is started, timed and scored, and a restart confirms the best score was stored.
 * Each step depends on the state the one before leaves, so they stay in one method.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The extra coin mode: locked, unlocked by the last side quest, a timed run, its result. */
public class ExtraModeTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    @Test
    public void theLastSideQuestUnlocksATimedCoinRunWhoseBestIsKept() throws Exception {
        // Second entry of the title menu; on a new save it shows screen 11 instead of starting the
        // mode.
        Game.press(Game.SELECT, Game.DOWN, Game.SELECT);
        assertEquals("locked on a new save", 11, Screen.screen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Screen.stateStep);

        Screen.mainQuestStep = 2;
        Screen.sideQuestIndex = 4;
        Screen.sideQuestState = 2;
        Screen.units[0].rowOffset = 0;
        // Side quest 4 in state 2 is handed in at stage 4 section 8, and finalFlag is already set
        // when that scene opens.
        Game.enter(4, 8, 4, 1);
        assertEquals(17, Screen.screen);
        assertEquals(1, Screen.finalFlag);
        Game.readLines(17);
        Game.press(Game.SELECT, Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT, Game.SELECT);
        Game.frames(3);

        Game.press(Game.SELECT, Game.DOWN, Game.SELECT, Game.SELECT, Game.RIGHT, 53);
        Game.frames(3);
        Game.die();
        javax.microedition.lcdui.Graphics g = Game.frame.getGraphics();
        // updateScene and paint are run by hand on one Graphics, for up to 20 frames, so that its
        // translation can be read after the run ends.
        for (int i = 0; i < 20 && Screen.screen == 3; i++) {
            Game.call("updateScene");
            Game.screen.paint(g);
        }
        assertEquals("the player's death ends the run", 13, Screen.screen);
        assertEquals("the rest of the frame is not drawn shifted", 0, g.getTranslateY());
        Game.press(Game.SELECT);
        Game.frames(2);

        Game.press(Game.SELECT, Game.DOWN, Game.SELECT);
        assertEquals(12, Screen.screen);
        Game.press(Game.SELECT);
        assertEquals("the stage select", 22, Screen.screen);
        assertEquals(300, Screen.coinTimeLeft);
        assertEquals(0, Screen.coinsEarned);
        // Right and then key 5 pick stage 2 on the stage select.
        Game.press(Game.RIGHT, 53);
        Game.frames(3);
        assertEquals(3, Screen.screen);
        assertEquals(2, Screen.stage);
        Game.frames(30);
        // After 30 frames the timer lies strictly between 290 and 300, so it counts down, but by
        // less than one per frame.
        assertTrue("the timer counts down", Screen.coinTimeLeft < 300 && Screen.coinTimeLeft > 290);

        Screen.coinsEarned = 40;
        // With one unit left on the timer, the run ends within ten frames, and the 40 coins become
        // the best score.
        Screen.coinTimeLeft = 1;
        Game.frames(10);
        assertEquals("the result", 13, Screen.screen);
        assertEquals(40, Screen.bestCoins);
        Game.press(Game.SELECT);
        Game.frames(2);
        assertEquals(2, Screen.screen);

        Screen.bestCoins = 0;
        // bestCoins is zeroed before the restart, so the 40 can only come from the record store.
        Game.restart();
        assertEquals("the best is kept", 40, Screen.bestCoins);
    }
}
