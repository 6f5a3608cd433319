package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The overlap rule that merges repaint regions and starts the sprites' collision test. */
public class RectTest {
    @Test
    public void crossingRectanglesOverlapAndApartOnesDoNot() {
        final Rect wide = new Rect(0, 10, 100, 5);
        final Rect tall = new Rect(40, 0, 5, 50);
        assertTrue(wide.intersects(tall));
        assertTrue(tall.intersects(wide));
        assertEquals("unnamed.Rect [0,0,100,50]", wide.union(tall).toString());

        assertFalse(wide.intersects(new Rect(101, 10, 5, 5)));
    }
}
