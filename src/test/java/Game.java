import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Zol in MicroEmulator (Headless, record stores in memory, the test's class
 * loader, the attributes of the JAD that the build makes) and drives its frame loop from the
 * test: the game thread is stopped, and each frame runs updateScene and then paint, as run does.
 */
public final class Game {
    static Screen screen;
    static Image frame;

    /**
     * Launches the game with the given JAD attributes changed, e.g. "Force-Language: DE". One
     * launch a test class: surefire gives every class a VM of its own, as a phone would.
     */
    static Screen start(String... attributes) throws Exception {
        java.io.File jad = java.io.File.createTempFile("zol", ".jad");
        StringBuilder text = new StringBuilder();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/zol.jad"))) {
            for (String attribute : attributes) {
                if (line.startsWith(attribute.substring(0, attribute.indexOf(':') + 1))) {
                    line = attribute;
                }
            }
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "Zol"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (Screen.midlet == null || Display.getDisplay(Screen.midlet).getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        screen = (Screen) Display.getDisplay(Screen.midlet).getCurrent();
        stopLoop();
        frame = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        return screen;
    }

    /**
     * Launches the game for real once more inside the same MIDlet, as a restart does: a new
     * Screen reads the JAD, the settings and the saved game from the record stores again.
     */
    static Screen restart() throws Exception {
        stopLoop();
        screen = new Screen(Screen.midlet);
        stopLoop();
        return screen;
    }

    /** Runs the logos, answers the sound prompt with yes and the language list with English. */
    static void toTitle() throws Exception {
        frames(70);
        press(SELECT);
        frames(2);
        if (Screen.screen == 88) {
            press(SELECT);
        }
        press(53);
        frames(3);
    }

    /**
     * Puts the player into a section of a stage, as the map does, and runs the frames of the
     * loading screen, up to the section's first frame of play.
     */
    static void enter(int stage, int section, int col, int row) throws Exception {
        call("initUnit", 0, 1, 0, 0, 0, 1000, 0, 1, 0);
        Screen.stage = stage;
        Screen.sectionNumber = section;
        Screen.mapColumn = col;
        Screen.mapRow = row;
        Screen.actionState = 4;
        screen.busy = true;
        call("showScreen", screen.backGraphics, 3);
        frames(2);
    }

    /** Takes the monsters out of the section, so that it counts as cleared. */
    static void clearMonsters() {
        for (int slot = 1; slot < 5; slot++) {
            Screen.units[slot].active = 0;
        }
    }

    /** The player loses the last life; the death plays out over the next frames. */
    static void die() throws Exception {
        Screen.units[0].lives = 1;
        Screen.units[0].health = 0;
        call("setUnitState", 0, 42, 1);
    }

    /** The player dies with the last life, and Try again is chosen on the game-over prompt. */
    static void dieAndTryAgain() throws Exception {
        die();
        frames(20);
        org.junit.Assert.assertEquals("game over", 11, Screen.stateStep);
        press(SELECT);
        frames(3);
    }

    /** Presses select until the scene is over; returns the number of lines shown. */
    static int readLines(int scene) throws Exception {
        int lines = 0;
        while (Screen.screen == scene && lines < 20) {
            org.junit.Assert.assertTrue("keys are enabled again after each line", Screen.keysEnabled);
            press(SELECT);
            lines++;
        }
        return lines;
    }

    /** Ends the game's own loop thread, so that the test drives the frames. */
    private static void stopLoop() throws Exception {
        screen.running = false;
        java.lang.reflect.Field thread = Screen.class.getDeclaredField("gameThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(10000);
    }

    /** Runs n frames of the game loop. */
    static void frames(int n) throws Exception {
        Method update = Screen.class.getDeclaredMethod("updateScene");
        update.setAccessible(true);
        for (int i = 0; i < n; i++) {
            update.invoke(screen);
            screen.paint(frame.getGraphics());
        }
    }

    /** Presses a key (a Canvas key code) and runs one frame. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            frames(1);
        }
    }

    /** A string table in English, read as the game reads it. */
    static String[] english(String name) throws Exception {
        int language = Screen.languageIndex;
        Screen.languageIndex = 0;
        try {
            return (String[]) call("loadStrings", name);
        } finally {
            Screen.languageIndex = language;
        }
    }

    /** Calls a private method of Screen. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Screen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
}
