/*
 * Mutable integer width and height pair; the no-argument constructor gives zero size.
 */
package unnamed;

public final class Dimension {
    public int width;
    public int height;

    public Dimension() {
        this(0, 0);
    }

    public Dimension(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
