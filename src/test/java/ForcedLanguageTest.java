import static org.junit.Assert.*;

import org.junit.Test;

/** A Force-Language code is used and the language list is skipped. */
public class ForcedLanguageTest {
    @Test
    public void aForcedLanguageIsUsedWithoutTheList() throws Exception {
        Game.start("Force-Language: FR");
        Game.frames(70);
        Game.press(Game.SELECT);
        assertEquals(1, Screen.screen);
        assertEquals(2, Screen.hueIndex);
    }
}
