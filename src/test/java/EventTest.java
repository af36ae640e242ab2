/*
 * Each test sets up a quest state, puts the player on the scene's cell with Game.enter, and then
 * reads which screen code opens. readLines then presses select through the lines, and the asserts
 * check the screen and the quest counters the scene leaves behind. All tests share one launch and
 * static Screen fields. For that reason each test first sets chapterNumber, mainQuestStep, the
 * side-quest fields and the player's floor (rowOffset 11 upper, 0 lower), rather than relying on
 * earlier tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scenes on the map: main-quest and side-quest events, the shop, the special character. */
public class EventTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    @Test
    public void aMainQuestEventPlaysItsLinesAndHandsPlayBackWithTheSaveOffer() throws Exception {
        Screen.chapterNumber = 1;
        Screen.mainQuestStep = 1;
        Screen.cleared = 0;
        // Event 1 lies on the upper floor, map row 1 of stage 3 section 4, so the player starts on
        // that floor.
        Screen.units[0].rowOffset = 11;
        Game.enter(3, 4, 3, 1);
        assertEquals("event 1 starts on its cell", 16, Screen.screen);
        // readLines also counts the press that closes the scene, so the whole scene takes
        // storySpeakers[1].length - 1 presses.
        assertEquals(GlyphTables.storySpeakers[1].length - 1, Game.readLines(16));
        assertEquals(2, Screen.mainQuestStep);
        assertEquals(3, Screen.screen);
        // Play resumes in stateStep 5 with banner 99, the save offer that InGameMenuTest answers.
        assertEquals(5, Screen.stateStep);
        assertEquals(99, Screen.bannerCode);
    }

    @Test
    public void theLastEventOfAChapterLeadsToTheNextChapterCard() throws Exception {
        Screen.chapterNumber = 1;
        Screen.mainQuestStep = 5;
        Screen.units[0].rowOffset = 0;
        // With mainQuestStep 5 of chapter 1, the cell in stage 3 section 15 on the lower floor
        // opens the chapter's closing event.
        Game.enter(3, 15, 0, 0);
        assertEquals(16, Screen.screen);
        Game.readLines(16);
        // The chapter card, screen 15, follows the scene, and chapterNumber has already moved on
        // by then.
        assertEquals(15, Screen.screen);
        assertEquals(2, Screen.chapterNumber);
    }

    @Test
    public void aBossEventStartsOnceTheBossIsBeaten() throws Exception {
        Screen.chapterNumber = 2;
        Screen.mainQuestStep = 8;
        Screen.cleared = 0;
        Screen.units[0].rowOffset = 0;
        // The event's section holds a boss, so entering first starts play on screen 3 and sets
        // cleared to 1, rather than opening screen 16.
        Game.enter(2, 27, 4, 3);
        assertEquals("the boss comes first", 3, Screen.screen);
        assertEquals(1, Screen.cleared);
        Game.clearMonsters();
        // Two frames after the monsters are gone, the event scene opens.
        Game.frames(2);
        assertEquals(16, Screen.screen);
    }

    @Test
    public void aSideQuestIsGivenAndPaidOutAtItsCell() throws Exception {
        Screen.chapterNumber = 1;
        Screen.mainQuestStep = 2;
        Screen.sideQuestIndex = 0;
        Screen.sideQuestState = 0;
        Screen.units[0].rowOffset = 0;
        // Side quest 0 is handed out at stage 3 section 11, cell (0, 3).
        Game.enter(3, 11, 0, 3);
        assertEquals(17, Screen.screen);
        assertEquals(GlyphTables.sideQuestSpeakers[0].length - 1, Game.readLines(17));
        assertEquals("the side quest is given", 1, Screen.sideQuestState);

        Game.enter(3, 9, 2, 3);
        assertEquals("its item lies in cell 5", 39, Screen.cellItems[5]);
        // The banner is cleared and stateStep is forced to 5, so the next frame runs plain play
        // with the item in cellItems[5]. That frame moves sideQuestState to 2.
        Screen.bannerCode = 0;
        Screen.stateStep = 5;
        Game.frames(1);
        assertEquals("the item sends the player back", 2, Screen.sideQuestState);
        Game.press(Game.SELECT);

        // Gold is read before the payout so that the 300 can be checked after the reward banner
        // closes.
        int gold = Screen.gold;
        Game.enter(3, 11, 0, 3);
        assertEquals(GlyphTables.sideQuestSpeakers[1].length - 1, Game.readLines(17));
        assertEquals(5, Screen.sideQuestState);
        assertEquals("the reward banner", 1, Screen.bannerCode);
        Game.press(Game.SELECT);
        // The 300 gold is added only when the reward banner is dismissed, not when it appears.
        assertEquals(gold + 300, Screen.gold);
    }

    @Test
    public void aPurchaseInTheShopTakesThePriceAndAddsTheItem() throws Exception {
        // At this quest step, stage 4 section 9 cell (0, 1) opens the shop; pendingBonus is zeroed
        // first.
        Screen.mainQuestStep = 4;
        Screen.pendingBonus = 0;
        Game.enter(4, 9, 0, 1);
        assertEquals(18, Screen.screen);
        Screen.gold = 100;
        Screen.itemCounts[0] = 0;
        Game.press(Game.SELECT);
        // Each select moves the shop along: menuRow 4 picks the item, 5 asks to confirm, and the
        // third select buys.
        assertEquals(4, Screen.menuRow);
        Game.press(Game.SELECT);
        assertEquals("confirm", 5, Screen.menuRow);
        Game.press(Game.SELECT);
        // The price is thresholdTable[48], and the purchase adds one to itemCounts[0].
        assertEquals(100 - CodeTables.thresholdTable[48], Screen.gold);
        assertEquals(1, Screen.itemCounts[0]);
        Game.press(Game.SELECT);
        // A second purchase with the gold that is left shows row 2 instead of buying again.
        assertEquals("not enough money", 2, Screen.menuRow);
        // These presses leave the shop, and one more frame brings play (screen 3) back.
        Game.press(Game.SELECT, Game.RIGHT_SOFT, Game.SELECT);
        Game.frames(1);
        assertEquals(3, Screen.screen);
    }

    @Test
    public void theSpecialCharactersSceneEndsBackInPlay() throws Exception {
        Screen.mainQuestStep = 2;
        // Side quest index 3, with greetingState 0, makes the special character's scene (screen
        // 19) open at stage 3 section 9.
        Screen.sideQuestIndex = 3;
        Screen.greetingState = 0;
        Game.enter(3, 9, 2, 3);
        assertEquals(19, Screen.screen);
        Game.press(Game.SELECT, Game.SELECT, Game.SELECT);
        // Three selects through the scene record the greeting in greetingState.
        assertEquals(1, Screen.greetingState);
        Game.press(Game.SELECT);
        Game.frames(1);
        assertEquals(3, Screen.screen);
    }
}
