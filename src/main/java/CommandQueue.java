import javax.microedition.media.Manager;

/**
 * The sound player behind Screen.commandQueue. There are no sound files: each id is played as
 * tones through javax.microedition.media, a single short tone for an effect and a four-note phrase
 * for the music ids 20 to 27. A looped id repeats on its own thread until stop() or the next
 * play().
 */
public final class CommandQueue implements Runnable {
    /** The id playing now, -1 when nothing plays. */
    int id = -1;
    boolean loop;
    /** Raised by every play and stop, so an older playing thread stops. */
    private int generation;

    public synchronized void play(int soundId, boolean looped) {
        generation++;
        id = soundId;
        loop = looped;
        new Thread(this).start();
    }

    public synchronized void stop() {
        generation++;
        id = -1;
    }

    public void run() {
        int mine, note, notes;
        synchronized (this) {
            mine = generation;
            note = 48 + id % 24;
            notes = id >= 20 ? 4 : 1;
        }
        do {
            for (int i = 0; i < notes; i++) {
                synchronized (this) {
                    if (mine != generation) return;
                }
                try {
                    Manager.playTone(note + i * 4, 150, 60);
                } catch (Exception e) {
                    // no audio device here: the id keeps its length in silence
                }
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (loop && mine == generation);
        synchronized (this) {
            if (mine == generation) id = -1;
        }
    }
}
