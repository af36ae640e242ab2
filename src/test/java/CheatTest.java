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
        Screen.finalFlag = 0;
        Game.restart();
        Game.toTitle();
        assertEquals(1, Screen.finalFlag);
    }

    @Test
    public void nineEmptiesTheMonstersFillsThePlayerAndFreesTheMapWalk() throws Exception {
        Game.enter(1, 1, 0, 0);
        Screen.units[0].health = 10;
        Game.press(57);
        assertEquals(1000, Screen.units[0].health);
        for (int slot = 1; slot < 5; slot++) {
            assertEquals(0, Screen.units[slot].health);
        }
        assertEquals(1, Screen.gameMode);
        Game.press(Game.RIGHT);
        assertEquals("the arrows walk the map", 2, Screen.animFrame2);
        Game.press(57);
        assertEquals(0, Screen.gameMode);
    }
}
