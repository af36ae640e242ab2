import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator and makes the game's Screen current, on the first logo. */
public class StartTest {
    @Test
    public void theMidletMakesTheScreenCurrentOnTheFirstLogo() throws Exception {
        Screen screen = Game.start();
        assertSame(screen, Display.getDisplay(Screen.midlet).getCurrent());
        assertEquals(0, Screen.screen);
        assertNotNull("the font is loaded", FontRenderer.fontImage);
        Game.frames(1);
        assertNotNull("the image tables are filled", screen.chipImages[0]);
    }
}
