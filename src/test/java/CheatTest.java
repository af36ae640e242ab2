/*
 * Runs on one launch with Default-Cheat set to ON, so the cheats are live for every test here. Ten
 * left presses on the title set Screen.finalFlag, and the flag comes back after a restart. Key 9
 * (Canvas code 57) in play empties the monsters, fills the player and toggles a free walk of the
 * map. That walk leaves each stage's map past the bottom row and past the last column into screen
 * 22.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cheats of the JAD attribute Default-Cheat ON. */
public class CheatTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start("Default-Cheat: ON");
        Game.toTitle();
    }

    @Test
    public void tenLeftPressesOnTheFirstEntryUnlockTheExtraModeAndSave() throws Exception {
        for (int i = 0; i < 10; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(1, Screen.finalFlag);
        // The flag is cleared before the restart, so the second check can only pass if the new
        // Screen reads it back from the save.
        Screen.finalFlag = 0;
        Game.restart();
        Game.toTitle();
        assertEquals(1, Screen.finalFlag);
    }

    @Test
    public void nineEmptiesTheMonstersFillsThePlayerAndFreesTheMapWalk() throws Exception {
        Game.enter(1, 1, 0, 0);
        // Health is set low so that the jump to 1000 can only come from the cheat.
        Screen.units[0].health = 10;
        Game.screen.keyPressed(57);
        assertEquals(1000, Screen.units[0].health);
        for (int slot = 1; slot < 5; slot++) {
            assertEquals(0, Screen.units[slot].health);
        }
        assertEquals(1, Screen.freeMoveMode);
        Game.press(Game.RIGHT);
        assertEquals("the arrows walk the map", 2, Screen.sectionNumber);
        Game.press(57);
        assertEquals(0, Screen.freeMoveMode);
    }

    @Test
    public void theMapWalkLeavesEveryStageDownAtTheBottomRowAndRightAtTheLastColumn() throws Exception {
        Game.enter(1, 1, 0, 0);
        Game.press(57);
        for (int stage = 1; stage <= 7; stage++) {
            int width = CodeTables.pairTable[stage - 1][0], height = CodeTables.pairTable[stage - 1][1];
            for (int key : new int[] {Game.DOWN, Game.RIGHT}) {
                // The walk's position is forced directly to a corner cell, and the section is read
                // from sectionMaps at col + (height - 1) * width. For example, stage 1 has 18
                // cells, which is 9 plus a row of 9 zeros, so width 9 and height 1; RIGHT starts
                // from column 8, section sectionMaps[0][8] = 9.
                Screen.screen = 3;
                Screen.stage = stage;
                Screen.mapColumn = key == Game.RIGHT ? width - 1 : 0;
                Screen.mapRow = height - 1;
                Screen.sectionNumber = GameRenderer.sectionMaps[stage - 1][Screen.mapColumn + (height - 1) * width];
                Game.press(key);
                // Every stage and both keys must step off the map onto screen 22, the stage select
                // named in ExtraModeTest.
                assertEquals("stage " + stage + ", key " + key, 22, Screen.screen);
            }
        }
        // The map walk is switched off again, because the static Screen state is shared with the
        // other tests of this class.
        Screen.freeMoveMode = 0;
    }
}
