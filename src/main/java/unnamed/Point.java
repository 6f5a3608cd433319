package unnamed;

/**
 * Mutable x and y pair, used for positions and maze cells.
 */
public final class Point {
    public int x;
    public int y;

    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
