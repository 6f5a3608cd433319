/*
 * Integer rectangle made of a Point origin and a Dimension size, offering point hit tests, overlap
 * tests and bounding unions that treat right and bottom edges as inclusive.
 */
package unnamed;

public final class Rect {
    public Point origin;
    public Dimension size;

    public Rect(final Point point, final Dimension dimen) {
        origin = point;
        size = dimen;
    }

    /**
     * Allocates a new Point and Dimension, so the rectangle owns its parts.
     */
    public Rect(final int x, final int y, final int width, final int height) {
        this(new Point(x, y), new Dimension(width, height));
    }

    public final int getX() {
        return origin.x;
    }

    public final int getY() {
        return origin.y;
    }

    public final int getWidth() {
        return size.width;
    }

    public final int getHeight() {
        return size.height;
    }

    /**
     * Both far edges count: a 10-wide rectangle at x 0 contains x 10 as well as x 0.
     */
    public final boolean contains(final int x, final int y) {
        return x >= getX() && x <= getX() + getWidth() && y >= getY() && y <= getY() + getHeight();
    }

    /**
     * Compares the edges against each other's inclusive bounds, so rectangles that only touch
     * along an edge count as intersecting, and so do two that cross with no corner inside.
     */
    public final boolean intersects(final Rect rect) {
        return rect.getX() <= this.getX() + this.getWidth() && this.getX() <= rect.getX() + rect.getWidth() &&
                rect.getY() <= this.getY() + this.getHeight() && this.getY() <= rect.getY() + rect.getHeight();
    }

    /**
     * Returns the smallest rectangle holding both, gaps included: (0,0,10,10) with (20,0,5,5)
     * gives (0,0,25,10).
     */
    public final Rect union(final Rect rectangle) {
        final int minX = Math.min(this.getX(), rectangle.getX());
        final int minY = Math.min(this.getY(), rectangle.getY());
        final int maxX = Math.max(this.getX() + this.getWidth(), rectangle.getX() + rectangle.getWidth());
        final int maxY = Math.max(this.getY() + this.getHeight(), rectangle.getY() + rectangle.getHeight());
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    public final String toString() {
        // Prints the class name, then x, y, width and height in brackets.
        return getClass().getName() + " [" + getX() + "," + getY() + "," + getWidth() + "," + getHeight() + "]";
    }
}
