/*
 * Checks each of the six languages in turn. loadStrings, called through Game.call, must return
 * every text table with at least the entries the game reads. Every play menu step and every listed
 * screen must also paint without throwing. Screen.languageIndex is itself the loop variable, so
 * each load sees the language being checked.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string tables of the six languages and the resources the screens draw. */
public class StringsTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    /**
     * Fails with the table name, the language code and the actual length, so a short table is easy
     * to find.
     */
    static void assertEntries(String name, int count) throws Exception {
        String[] table = (String[]) Game.call("loadStrings", name);
        assertNotNull(name + " in " + Screen.languageCodes[Screen.languageIndex], table);
        assertTrue(name + " in " + Screen.languageCodes[Screen.languageIndex] + " has " + table.length + " < " + count,
                table.length >= count);
    }

    @Test
    public void everyTableOfEveryLanguageHasTheEntriesItsReadersIndex() throws Exception {
        for (Screen.languageIndex = 0; Screen.languageIndex < 6; Screen.languageIndex++) {
            assertEntries("menuname", 89);
            assertEntries("option", 14);
            assertEntries("gamestr3", 1);
            assertEntries("moregame", 1);
            assertEntries("etcs", 43);
            for (int page = 0; page < 10; page++) {
                assertEntries("help" + page, 2);
            }
            for (int chapter = 0; chapter < 7; chapter++) {
                assertEntries("quest" + chapter, 2);
            }
            for (int event = 0; event < 30; event++) {
                // The minimum is storyEvents at index event*5+3 plus the event's speaker count
                // minus one; event 2, for example, reads storyEvents[13].
                assertEntries("mqs" + event, GlyphTables.storyEvents[event * 5 + 3] + GlyphTables.storySpeakers[event].length - 1);
            }
            for (int talk = 0; talk < 10; talk++) {
                // Side talks come in pairs that share one six-wide sideQuestEvents record; talk 3
                // reads index 3/2*6+3+1 = 10.
                assertEntries("sqs" + talk, GlyphTables.sideQuestEvents[talk / 2 * 6 + 3 + talk % 2] + GlyphTables.sideQuestSpeakers[talk].length - 1);
            }
        }
    }

    @Test
    public void everyScreenDrawsInEveryLanguage() throws Exception {
        int[][] playMenus = {{3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {20}};
        int[] screens = {1, 2, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 22, 23, 77, 88, 100, 800};
        for (int language = 0; language < 6; language++) {
            Screen.languageIndex = language;
            Game.screen.menuNames = (String[]) Game.call("loadStrings", "menuname");
            Screen.chapterNumber = 1;
            Game.enter(1, 1, 0, 0);
            for (int[] step : playMenus) {
                // Both fields are nulled before each paint, so each state step starts without
                // those left by the previous step.
                Game.screen.screenStrings = null;
                Game.screen.helpText = null;
                Screen.stateStep = step[0];
                Game.screen.paint(Game.frame.getGraphics());
            }
            for (int screen : screens) {
                Game.call("showScreen", Game.screen.backGraphics, screen);
                Game.screen.paint(Game.frame.getGraphics());
            }
        }
    }
}
