/*
 * Starts the emulator on a 240 x 120 landscape device and checks the layout: the board is a 120 x
 * 120 square at the left edge, and the panel stands to its right in the small font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 16 on a small landscape screen: the panel stands beside the board, in the small font. */
public class LayoutTest {
    @Test
    public void landscapePanelBesideSquareBoardInSmallFont() {
        // If another test in this JVM has already started the emulator, start returns at once and
        // the device stays as it was.
        Emulator.start("--device", "org/microemu/device/default/landscape.xml");
        final PacmanGame game = Emulator.game;
        assertEquals(240, Emulator.canvas.getWidth());
        assertEquals(120, Emulator.canvas.getHeight());

        assertEquals(0, game.bounds.getX());
        assertEquals(game.bounds.getWidth(), game.bounds.getHeight());
        assertEquals(120, game.bounds.getHeight());
        assertTrue(game.panelBounds.getX() > game.bounds.getWidth());
        assertEquals(Font.SIZE_SMALL, Emulator.canvas.font.getSize());
    }
}
