/**
 * One slot of Screen.bullets: a fireball or a thrown weapon in flight.
 */
public final class Projectile {
    public int active;
    public int x, y;
    /** 0 moving right, 1 moving left; also the draw flip. */
    public int direction;
    /** Pixels per frame. */
    public int speed;
    /** The owner's state at spawn: 12 fireball, 34 thrown weapon. */
    public int kind;
    /** Animation counter, cycling 0 to cycleLength - 1. */
    public int frame, cycleLength;
    /** 0 a normal fireball that dies on a hit, 1 a strong piercing one. */
    public int piercing;

    /** Frees the slot; called on every slot when a scene is set up. */
    public void release() {
        active = 0;
    }
}
