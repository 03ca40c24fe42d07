/**
 * One drawn board cell. x and y are its place in pixels from the board's bottom left corner, y
 * counting upward. value is the packed color and edge flags; 0 is empty.
 */
final class BlockCell {
    short x;
    short y;
    /**
     * Where y settles; while it is below y the cell falls by speed half-blocks each step.
     */
    short targetY;
    int   speed;
    int   value;

    void set(int x, int y, int value) {
        // The casts keep the low 16 bits, so a place outside the short range wraps.
        this.x = (short) x;
        this.y = (short) y;
        // A newly set cell has nothing to fall to: it rests where it is, with speed 0.
        targetY = this.y;
        speed = 0;
        this.value = value;
    }

    /**
     * Sets the target d pixels (d is negative) below where the cell is now, so a later shift
     * replaces an earlier one, and lets the cell fall.
     */
    void shift(int d) {
        targetY = (short) (y + d);
        speed = -1;
    }
}
