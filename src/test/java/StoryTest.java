/*
 * Walks a new game from the title through the intro dialog, the chapter card and the chapter
 * dialog into the first event and then into play. It then checks that try-again and continue from
 * the story menu both return to the same stage and section. A second test skips the story by
 * setting the final chapter and event on Screen directly, then follows the ending back to the
 * title. Both tests share the single launch in launch and the static Screen state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story: new game, intro, chapter card and dialog, the first event, and the ending. */
public class StoryTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    @Test
    public void aNewGameReachesAPlayableFirstSection() throws Exception {
        Game.press(Game.SELECT, Game.SELECT);
        assertEquals("no story yet: the intro starts at once", 14, Screen.screen);
        assertEquals(6, Screen.dialogStep);
        // Each pass waits five frames before pressing, and expects the dialog step to move up by
        // one, from 7 through 10.
        for (int step = 7; step <= 10; step++) {
            Game.frames(5);
            Game.press(Game.RIGHT_SOFT);
            assertEquals(step, Screen.dialogStep);
        }
        assertEquals("the player is placed at step 9", 1, Screen.units[0].active);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("the chapter card", 15, Screen.screen);
        assertEquals(1, Screen.chapterNumber);
        Game.press(Game.SELECT);
        assertEquals("the chapter dialog", 14, Screen.screen);
        assertEquals(0, Screen.dialogStep);
        Game.press(Game.RIGHT_SOFT);
        Game.frames(2);
        assertEquals("the first event starts where the chapter begins", 16, Screen.screen);
        playFirstEvent();
        int x = Screen.units[0].x;
        Game.press(54);
        Game.frames(3);
        assertTrue("the player walks", Screen.units[0].x > x);
        // Recorded so that the try-again and continue runs below can be compared with this first
        // run.
        int stage = Screen.stage, section = Screen.sectionNumber;

        Game.dieAndTryAgain();
        playFirstEvent();
        assertEquals("try again, with no save made, plays the new game", stage, Screen.stage);
        assertEquals(section, Screen.sectionNumber);

        quitToTheStoryMenu();
        assertEquals("with a story, the new-game entry asks first", 2, Screen.stateStep);
        Game.press(Game.SELECT);
        Game.frames(3);
        playFirstEvent();
        assertEquals("continue plays the new game", stage, Screen.stage);
        assertEquals(section, Screen.sectionNumber);

        quitToTheStoryMenu();
        // UP then SELECT picks the other story entry, which lands on screen 7 and, once selected,
        // restarts the intro at dialog step 6.
        Game.press(Game.UP, Game.SELECT);
        assertEquals(7, Screen.screen);
        Game.press(Game.SELECT);
        assertEquals(14, Screen.screen);
        assertEquals(6, Screen.dialogStep);
    }

    /** Quits play from the pause menu, then opens Start and Story on the title. */
    static void quitToTheStoryMenu() throws Exception {
        Game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT, Game.SELECT);
        Game.frames(3);
        Game.press(Game.SELECT, Game.SELECT);
    }

    /** Plays chapter 1's first event, which the new game's save starts with, and declines its save. */
    static void playFirstEvent() throws Exception {
        assertEquals(16, Screen.screen);
        Game.readLines(16);
        Game.press(Game.RIGHT_SOFT);
        // Screen 3 with state step 3 is the state the callers expect before they check the player,
        // the stage or the section.
        assertEquals(3, Screen.screen);
        assertEquals(3, Screen.stateStep);
    }

    @Test
    public void theLastEventLeadsThroughTheEndingBackToTheTitle() throws Exception {
        // Jumps to the end of the story by setting chapter 7, main quest step 29 and dialog step
        // 5, so entering this stage opens the last event without playing through.
        Screen.chapterNumber = 7;
        Screen.mainQuestStep = 29;
        Screen.cleared = 2;
        Screen.dialogStep = 5;
        Screen.units[0].rowOffset = 0;
        Game.enter(5, 16, 7, 2);
        assertEquals(16, Screen.screen);
        Game.readLines(16);
        assertEquals("the ending", 14, Screen.screen);
        assertEquals(5, Screen.dialogStep);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Screen.dialogStep);
        Game.press(Game.RIGHT_SOFT);
        Game.frames(2);
        assertEquals(2, Screen.screen);
    }
}
