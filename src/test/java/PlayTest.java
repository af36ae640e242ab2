/*
 * Plays sections through Screen's own frame loop. The player is steered with keypad keys (Canvas
 * codes 48 to 57 for the digits), and monsters are placed with initUnit. All tests share one
 * launch and the static Screen state, so each one resets the player's floor or health and enters
 * its section first. The checks cover hits and kills, leaving a section only once it is cleared,
 * and walking from section 1 into section 2 on every stage. They also cover pickups, ladders and
 * doors, and power moves and levelling up.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Live play: fights, pickups, and leaving a section through its edges, doors and ladders. */
public class PlayTest {
    @BeforeClass
    public static void launch() throws Exception {
        Game.start();
        Game.toTitle();
    }

    /** Walks right until the section changes or the presses run out; returns the new section. */
    static int walkRight() throws Exception {
        // Each try presses key 6 and runs two more frames, for up to 60 tries, and stops as soon
        // as sectionNumber changes.
        int section = Screen.sectionNumber;
        for (int i = 0; i < 60 && Screen.sectionNumber == section; i++) {
            Game.press(54);
            Game.frames(2);
        }
        return Screen.sectionNumber;
    }

    @Test
    public void aPunchThatReachesAMonsterKnocksItDownAndKillsAWeakOne() throws Exception {
        Game.enter(1, 1, 0, 0);
        Game.clearMonsters();
        // A monster in slot 1 is placed at x 60 on the player's y, 20 pixels ahead of a player at
        // x 40 facing right. Its sixth argument is 60, where the other tests give 1000, so punches
        // can finish it.
        Game.call("initUnit", 1, 1, 60, Screen.units[0].y, 1, 60, 1, 1, 0);
        // The monster is put on the player's floor so that the punches reach it.
        Screen.units[1].groundY = Screen.units[0].groundY;
        Screen.units[0].x = 40;
        Screen.units[0].facing = 0;
        boolean down = false;
        // Up to 12 presses of key 5, two frames each. State 14 seen at any point counts as the
        // knock-down.
        for (int i = 0; i < 12 && Screen.units[1].active != 0; i++) {
            Game.press(53);
            Game.frames(2);
            down |= Screen.units[1].state == 14;
        }
        assertTrue("knocked down", down);
        assertEquals(0, Screen.units[1].health);
        assertEquals("killed", 0, Screen.units[1].active);
    }

    @Test
    public void onlyAClearedSectionLetsThePlayerLeaveThroughAnOpenEdge() throws Exception {
        Game.enter(1, 1, 0, 0);
        // A monster with 1000 health stands at x 150, so the section is not cleared.
        Game.call("initUnit", 1, 1, 150, Screen.units[0].y, 1, 1000, 1, 1, 0);
        Screen.units[1].groundY = Screen.units[0].groundY;
        // At anchorX[0] the player stands on the edge that leads to map column 1, but the monster
        // holds the player in section 1.
        Screen.units[0].x = Screen.anchorX[0];
        Game.frames(3);
        assertEquals("a monster is left", 1, Screen.sectionNumber);
        Game.clearMonsters();
        Game.frames(2);
        assertEquals(2, Screen.sectionNumber);
        assertEquals(1, Screen.mapColumn);
        assertEquals("entered from the left", Screen.anchorX[1] + 1, Screen.units[0].x);
    }

    @Test
    public void aTwoFloorSectionIsClearedWithBothFloorsEmptyUnlessItIsSplit() throws Exception {
        // Stage 2 section 3 (column 2, rows 5 and 6) is one area; section 1 (column 0) is split.
        for (int section = 3; section > 0; section -= 2) {
            // The player starts on the lower floor, and the monster is placed 60 pixels higher, on
            // the upper floor of the same column.
            Screen.units[0].rowOffset = 0;
            Game.enter(2, section, section - 1, 6);
            Game.clearMonsters();
            Game.call("initUnit", 1, 1, 150, Screen.units[0].y - 60, 1, 1000, 1, 1, 0);
            Screen.units[1].groundY = Screen.units[0].groundY - 60;
            Game.frames(2);
            // Section 3 is one area, so the upper monster keeps it closed (0). Split section 1
            // judges the lower floor alone and opens (1).
            assertEquals("a monster on the upper floor of section " + section, section == 1 ? 1 : 0, Screen.sectionExitState);
        }
    }

    @Test
    public void everyStageLetsThePlayerWalkFromItsFirstSectionIntoTheNext() throws Exception {
        // Start cell of each stage as {column, row}. Stages 2 and 3 start in rows 6 and 2, the
        // lower floor of their two-floor section 1.
        int[][] firstCells = {{0, 0}, {0, 6}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        for (int stage = 1; stage <= 7; stage++) {
            Screen.units[0].rowOffset = 0;
            Game.enter(stage, 1, firstCells[stage - 1][0], firstCells[stage - 1][1]);
            Game.clearMonsters();
            // In every stage, sectionMaps puts section 2 right of section 1 in the start row, so
            // walking right must reach it and stay in play.
            assertEquals("stage " + stage, 2, walkRight());
            assertEquals(3, Screen.screen);
        }
    }

    @Test
    public void aPickupUnderThePlayerIsTakenWithDown() throws Exception {
        Game.enter(1, 1, 0, 0);
        Game.clearMonsters();
        Screen.units[0].health = 500;
        // Item 33 is placed in the player's cell, and key 8 over ten frames takes it, raising
        // health by 100 here.
        Screen.cellItems[Screen.units[0].tileIndex] = 33;
        Game.press(56);
        Game.frames(10);
        assertEquals(600, Screen.units[0].health);
        assertEquals(0, Screen.cellItems[Screen.units[0].tileIndex]);
    }

    @Test
    public void aDoorAndALadderLeadToTheOtherFloorAndTheNextMapRow() throws Exception {
        // Stage 3 section 4 (map column 3, rows 1 and 2) has two floors, a ladder in column 2 and
        // a door down in column 4 of its lower floor.
        Screen.units[0].rowOffset = 0;
        Game.enter(3, 4, 3, 2);
        Game.clearMonsters();
        Game.frames(2);
        // Column 2, 8 pixels in, holds the ladder cell 50. updateUnitZone recomputes tileIndex
        // from the new x before the key is pressed.
        Screen.units[0].x = 2 * Screen.gridSize + 8;
        Game.call("updateUnitZone", 0);
        // Key 2 on the ladder climbs to the upper floor, map row 1 of the same column.
        Game.press(50);
        Game.frames(12);
        assertEquals("climbed to the upper floor", 11, Screen.units[0].rowOffset);
        assertEquals(1, Screen.mapRow);
        // Key 8 on the ladder climbs back down.
        Game.press(56);
        Game.frames(12);
        assertEquals("went down the ladder", 0, Screen.units[0].rowOffset);
        assertEquals(2, Screen.mapRow);

        // Column 4 holds door 10 because cell (3, 2) opens downward: stage 3 flags index 3 + 2 * 7
        // = 17 holds 13, which has bit 1 set. Below that cell, row 3, is section 10.
        Screen.units[0].x = 4 * Screen.gridSize + 8;
        Game.call("updateUnitZone", 0);
        Game.press(56);
        Game.frames(15);
        assertEquals("the door leads down", 3, Screen.mapRow);
        assertEquals(10, Screen.sectionNumber);
    }

    @Test
    public void keyZeroSpendsPowerByItsTierAndExperienceRaisesTheLevel() throws Exception {
        Game.enter(1, 1, 0, 0);
        Game.clearMonsters();
        Screen.units[0].mana = 100;
        // Key 0 chooses by mana: with 100 nothing starts (state 0), 600 gives state 48 and 1000
        // gives state 20.
        Game.press(48);
        assertEquals("too little power", 0, Screen.units[0].state);
        Screen.units[0].mana = 600;
        Game.press(48);
        assertEquals(48, Screen.units[0].state);
        // Frames between the presses let each move play out before the next one.
        Game.frames(30);
        Screen.units[0].mana = 1000;
        Game.press(48);
        assertEquals(20, Screen.units[0].state);
        Game.frames(40);

        Screen.units[0].level = 1;
        // Level 1 is given limitTable[0] * 10 experience. The next frame raises it to level 2 and
        // resets experience to 0.
        Screen.units[0].experience = CodeTables.limitTable[0] * 10;
        Game.frames(1);
        assertEquals(2, Screen.units[0].level);
        assertEquals(0, Screen.units[0].experience);
    }
}
