/*
 * Plays a first launch from the logos through the sound prompt and language list to the loading
 * screen and the walking title figure. It then restarts and checks that the second launch uses the
 * saved sound answer and language and skips the list. Progress is read from static fields on
 * Screen after each press or frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Logos, the sound prompt, the language list, the splash and the title. */
public class StartupTest {
    @Test
    public void aFirstLaunchAsksSoundAndLanguageAndASecondOneSkipsTheLanguage() throws Exception {
        Screen screen = Game.start();
        int[] logos = new int[3];
        // Waits at most 70 frames and stops as soon as screen 77, the sound prompt, comes up.
        for (int i = 0; i < 70 && Screen.screen != 77; i++) {
            Game.frames(1);
            // Counts frames per logo screen. Any other screen also lands in slot 0, which the
            // check below ignores.
            logos[Screen.screen == 0 ? 0 : Screen.screen == 24 ? 1 : Screen.screen == 99 ? 2 : 0]++;
        }
        assertTrue("each logo is shown for a while", logos[1] > 10 && logos[2] > 10);
        assertEquals(77, Screen.screen);
        Game.press(Game.SELECT);
        assertEquals(1, Screen.soundSetting);
        assertEquals("the first launch asks for the language", 88, Screen.screen);
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(1, Screen.languageIndex);
        assertEquals(1, Screen.screen);
        Game.press(53);
        Game.frames(3);
        assertEquals(2, Screen.screen);
        assertNotNull("the loading screen loaded the title's sprites", screen.chrImages[146]);
        int x = Screen.units[1].x;
        Game.frames(5);
        assertTrue("the figure walks on the title", Screen.units[1].x > x);

        // Cleared before the restart, so reading 1 afterwards shows the language came back from
        // the save.
        Screen.languageIndex = 0;
        screen = Game.restart();
        Game.frames(70);
        assertNotEquals("the sound prompt is in the saved language", Game.english("menuname")[53], screen.menuNames[53]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("sound answered no", 0, Screen.soundSetting);
        assertEquals("the second launch skips the language list", 1, Screen.screen);
        assertEquals(1, Screen.languageIndex);
        assertFalse("the texts are in the chosen language", screen.menuNames[9].equals(Game.english("menuname")[9]));
    }
}
