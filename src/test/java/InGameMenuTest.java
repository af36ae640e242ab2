/*
 * Each test starts from Game.enter into a section emptied of monsters, so no fight interrupts the
 * key presses. Menus are told apart by Screen.stateStep: 3 play, 4 the items or map page, 6 quest
 * pages, 7 pause, 10 quit confirmation and 20 the in-game menu. menuMode and menuKind separate
 * pages that share a step. The tests also check the strings or pixels a page puts on screen. The
 * save test ends with a restart of the MIDlet, to check that continue and retry load the save made
 * in play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus over play: pause, the in-game menu, items, map, quest pages, saving, game over. */
public class InGameMenuTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    /**
     * Enters the section and then takes its monsters out, so the frame loop counts it as cleared.
     */
    static void play(int stage, int section, int col, int row) throws Exception {
        Game.enter(stage, section, col, row);
        Game.clearMonsters();
    }

    @Test
    public void thePauseMenuQuitsToTheTitleAfterTheConfirmation() throws Exception {
        play(1, 1, 0, 0);
        Game.press(Game.LEFT_SOFT);
        assertEquals(7, Screen.stateStep);
        // The fourth row of the pause menu asks for confirmation (stateStep 10).
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(10, Screen.stateStep);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("back returns to the pause menu", 7, Screen.stateStep);
        // Two selects confirm the quit, and three more frames reach screen 2.
        Game.press(Game.SELECT, Game.SELECT);
        Game.frames(3);
        assertEquals(2, Screen.screen);
    }

    @Test
    public void anItemUsedFromTheItemsPageRaisesHealth() throws Exception {
        play(1, 1, 0, 0);
        Screen.itemCounts[0] = 1;
        Screen.units[0].health = 500;
        Game.press(Game.RIGHT_SOFT);
        assertEquals(20, Screen.stateStep);
        Game.press(Game.SELECT);
        assertEquals(4, Screen.stateStep);
        // menuMode 1 is the items page; the map page in the next test has menuMode 0.
        assertEquals(1, Screen.menuMode);
        Game.press(Game.SELECT);
        // Using the single item adds 100 health here, from 500 to 600.
        assertEquals(600, Screen.units[0].health);
        assertEquals(0, Screen.itemCounts[0]);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(3, Screen.stateStep);
    }

    @Test
    public void theMapMarksTheCurrentSection() throws Exception {
        // Stage 2 section 8, at map column 1, row 2.
        play(2, 8, 1, 2);
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.SELECT);
        assertEquals(4, Screen.stateStep);
        assertEquals(0, Screen.menuMode);
        Game.frames(1);
        // The map panel's origin is at centerX - 43, centerY - 38. Section 8's slot adds
        // slotPositions[2][7] = 10 across and slotPositions[3][7] = 4 down, and the extra 4
        // samples a pixel inside the 10x11 slot.
        int x = Screen.centerX - 43 + GameRenderer.slotPositions[2][7] + 4;
        int y = Screen.centerY - 38 + GameRenderer.slotPositions[3][7] + 4;
        int[] pixel = new int[1];
        Game.frame.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The current section's slot must be drawn in this colour.
        assertEquals(0x60aeae, pixel[0] & 0xffffff);
    }

    @Test
    public void theQuestPagesShowTheChapterAndTheSideQuest() throws Exception {
        play(1, 1, 0, 0);
        Screen.chapterNumber = 2;
        Screen.sideQuestIndex = 1;
        Screen.sideQuestState = 1;
        // The third row of the in-game menu opens the quest pages. Strings are compared with the
        // English tables, since toTitle chose English.
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(6, Screen.stateStep);
        assertEquals(0, Screen.menuKind);
        assertEquals(Game.english("quest1")[0], Game.screen.screenStrings[0]);
        // Backing out and picking the next row opens page 1, the side quest, whose first string is
        // etcs[31] for this side quest and state.
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.SELECT);
        assertEquals(1, Screen.menuKind);
        assertEquals(Game.english("etcs")[31], Game.screen.screenStrings[0]);
    }

    @Test
    public void theSaveOfferedByBanner99IsWhatContinueAndRetryLoad() throws Exception {
        // The save will be made here, in stage 1 section 3.
        play(1, 3, 2, 0);
        Screen.chapterNumber = 1;
        Screen.mainQuestStep = 1;
        // Banner 99 with stateStep 5 is the save offer. The first select turns it into 98, and the
        // second returns to play.
        Screen.bannerCode = 99;
        Screen.stateStep = 5;
        Game.press(Game.SELECT);
        assertEquals(98, Screen.bannerCode);
        Game.press(Game.SELECT);
        assertEquals(3, Screen.stateStep);

        // Try again after a game over must resume from that save.
        Game.dieAndTryAgain();
        assertEquals(3, Screen.stateStep);
        assertEquals("retry plays on from the save", 3, Screen.sectionNumber);

        // These fields are changed before the restart, so stage 1 section 3 afterwards can only
        // come from the record store.
        Screen.stage = 5;
        Screen.sectionNumber = 9;
        Screen.chapterNumber = 0;
        Game.restart();
        Game.toTitle();
        Game.press(Game.SELECT, Game.SELECT);
        // With a save present, the title's first entry offers continue (stateStep 2).
        assertEquals("continue is offered", 2, Screen.stateStep);
        Game.press(Game.SELECT);
        Game.frames(3);
        assertEquals(3, Screen.screen);
        assertEquals(1, Screen.stage);
        assertEquals(3, Screen.sectionNumber);
    }
}
