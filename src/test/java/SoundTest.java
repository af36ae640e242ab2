/*
 * Drives the game through a cursor move, a stage entry and a pause, and checks the sound id and
 * loop flag left on the shared command queue after each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sound ids go through queueSound and the frame loop to the player, CommandQueue. */
public class SoundTest {
    @Test
    public void theCursorPlaysAToneAndAStageLoopsItsMusicUntilThePause() throws Exception {
        Game.start();
        Game.toTitle();
        Game.press(Game.DOWN);
        assertEquals(4, Screen.commandQueue.id);
        Game.enter(1, 1, 0, 0);
        Game.frames(1);
        assertEquals(20, Screen.commandQueue.id);
        assertTrue(Screen.commandQueue.loop);
        Thread.sleep(1000);
        assertEquals("the music repeats", 20, Screen.commandQueue.id);
        Game.press(Game.LEFT_SOFT);
        assertEquals(7, Screen.stateStep);
        assertNotEquals(20, Screen.commandQueue.id);

        // The setting is changed directly and the same stage is entered again, so the id should
        // read -1 instead of the stage music 20.
        Screen.soundSetting = 0;
        Game.enter(1, 1, 0, 0);
        Game.frames(1);
        assertEquals("with the sound option off nothing plays", -1, Screen.commandQueue.id);
    }
}
