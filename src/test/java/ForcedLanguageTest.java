import static org.junit.Assert.*;

import org.junit.Test;

/** A Force-Language code is used from the sound prompt on, and the language list is skipped. */
public class ForcedLanguageTest {
    @Test
    public void aForcedLanguageIsUsedWithoutTheList() throws Exception {
        Game.start("Force-Language: FR");
        Game.frames(70);
        assertEquals(77, Screen.screen);
        assertNotEquals("the sound prompt is in French", Game.english("menuname")[53], Game.screen.menuNames[53]);
        Game.press(Game.SELECT);
        assertEquals(1, Screen.screen);
        assertEquals(2, Screen.languageIndex);
    }
}
