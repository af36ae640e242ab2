import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: startApp makes the one Screen current, which runs the whole game; destroyApp ends
 * the MIDlet.
 */
public final class Zol extends MIDlet {
    private Screen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new Screen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        screen.running = false;
        notifyDestroyed();
    }
}
