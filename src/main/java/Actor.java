/**
 * One unit slot of Screen.units: slot 0 is the player, slots 1 to 4 are monsters and story
 * characters. Screen reads and writes the fields directly; all are plain ints.
 */
public final class Actor {
    /** Non-zero while the slot is in use; only active units are drawn, moved and targeted. */
    public int active;
    /** Pixel position; y is the feet, snapped to groundY by the frame loop. */
    public int x, y;
    /** Y of the floor the unit stands on. */
    public int groundY;
    /** Cell offset of the unit's floor: 0 the lower floor, 11 the upper one. */
    public int rowOffset;
    /** Cell (rowOffset + column) under the unit. */
    public int tileIndex;
    /** 0 facing right, 1 facing left. */
    public int facing;
    /** Animation state (a row of primaryCodeTable), the state before it, and the 1-based frame. */
    public int state, previousState, frame, frameLength;
    /** 1 while state requests with flag 0 are refused. */
    public int busy;
    public int health, maxHealth;
    /** Energy spent by the special moves, 0 to 1000. */
    public int mana;
    /** Rage meter, 0 to 1000. */
    public int special;
    public int experience, level;
    /** Tier 1 to 3, derived from the level; picks the head and overlay art. */
    public int kind;
    public int lives;
    /** Uses left of a picked-up weapon, its attack state and its armed idle state. */
    public int weaponUses, weaponAttackState, weaponIdleState;
    public int chaseMode, disruptCount, chaseStutter, walkStutter, hitFlag;
    public int velocityX, velocityY, velocityStep, damageCooldown, visible;
    public int bonusA, bonusB, bonusC;

    /** Frees the slot; called on monster slots when a scene is set up. */
    public void release() {
        active = 0;
    }
}
