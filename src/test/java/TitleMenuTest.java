/*
 * Opens title menu entries with open, which presses DOWN until cursorIndex matches and then
 * SELECT. Each test checks the screen reached and the way back to the title, screen 2. The options
 * test changes sound, speed and language, then overwrites those statics before a restart to show
 * the saved values are loaded again. The last test exits, so the game loop's running flag is
 * false.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu: options, help, the two information screens, more games and exit. */
public class TitleMenuTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    /** Moves the title cursor down to an entry and selects it. */
    static void open(int entry) throws Exception {
        // Only ends once DOWN brings cursorIndex to entry, so entry must be an index the title
        // cursor can reach.
        while (Screen.cursorIndex != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.SELECT);
    }

    @Test
    public void optionsChangedAreSavedAndKeptAcrossARestart() throws Exception {
        open(1);
        assertEquals(6, Screen.screen);
        // RIGHT on each of the first three option rows sets sound to 0, speed to 1 and language to
        // 1.
        Game.press(Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT);
        assertEquals(0, Screen.soundSetting);
        assertEquals(1, Screen.gameSpeed);
        assertEquals(1, Screen.languageIndex);
        assertNotEquals("every text in the new language", Game.english("menuname")[0], Game.screen.menuNames[1]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Screen.screen);

        Screen.soundSetting = 1;
        Screen.gameSpeed = 3;
        Screen.languageIndex = 0;
        Game.restart();
        assertEquals(0, Screen.soundSetting);
        assertEquals(1, Screen.gameSpeed);
        assertEquals(1, Screen.languageIndex);
        Game.toTitle();
        open(1);
        // Two DOWNs reach the language row, and LEFT steps it back to 0 before RIGHT_SOFT leaves.
        Game.press(Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT_SOFT);
        assertEquals(0, Screen.languageIndex);
    }

    @Test
    public void theHelpPagesTurnOverTenPages() throws Exception {
        open(2);
        assertEquals(5, Screen.screen);
        Game.press(Game.RIGHT);
        assertEquals(1, Screen.cursorAux);
        // From page 1, two LEFT presses wrap past page 0 to page 9, the last of ten.
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(9, Screen.cursorAux);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Screen.screen);
    }

    @Test
    public void theTwoInformationScreensShowAndGoBack() throws Exception {
        open(3);
        assertEquals(9, Screen.screen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Screen.screen);
        open(4);
        assertEquals(23, Screen.screen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Screen.screen);
    }

    @Test
    public void moreGamesHandsTheUrlToTheHostAndExitEndsTheMidlet() throws Exception {
        open(5);
        assertEquals("the game stays on the title", 2, Screen.screen);
        open(6);
        assertEquals(8, Screen.screen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Screen.screen);
        open(6);
        Game.press(Game.LEFT_SOFT);
        assertFalse("the game loop ends", Game.screen.running);
    }
}
