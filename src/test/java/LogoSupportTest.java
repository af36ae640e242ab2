/*
 * Launches with Logo-Support set to SFC, then runs frames until the sound prompt (screen 77),
 * noting whether screen 99, the third logo, ever appeared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With Logo-Support SFC the third logo is left out. */
public class LogoSupportTest {
    @Test
    public void logoSupportSfcLeavesOutTheThirdLogo() throws Exception {
        Game.start("Logo-Support: SFC");
        boolean third = false;
        for (int i = 0; i < 70 && Screen.screen != 77; i++) {
            Game.frames(1);
            third |= Screen.screen == 99;
        }
        assertFalse(third);
        assertEquals(77, Screen.screen);
    }
}
