/*
 * Checks the title screen on the shared emulator: its background and colour, the commands it
 * offers, the swap between Sound Off and Sound On, sound loading, and the Help and About forms
 * with Back. Commands go through Emulator.command, which selects them on the event thread and
 * waits. No test here starts a game, so the title screen must still be current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.labels;
import static unnamed.Emulator.waitFor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 0, 12, 13 and 14: the title screen and the commands offered beside a game. */
public class MenuTest {
    @BeforeClass
    public static void startMidlet() {
        Emulator.start();
    }

    @Test
    public void startShowsTitleScreenWithItsCommands() {
        assertEquals("Title", canvas.backgroundKey);
        // The three colour fields are packed as 0xRRGGBB so they can be compared with one number.
        assertEquals(0xB0490A, (canvas.red << 16) | (canvas.green << 8) | canvas.blue);
        assertEquals(new HashSet(Arrays.asList("Start", "Help", "About", "Sound Off", "Exit")), new HashSet(labels(canvas)));
    }

    @Test
    public void soundOffAndOnSwapTheCommand() {
        // no sound file ships, so no Player is kept and a tone stands in for each sound
        assertNull(canvas.getPlayer("/res/Bonus"));
        command("Sound Off");
        assertFalse(canvas.soundEnabled);
        assertTrue(labels(canvas).contains("Sound On"));
        assertFalse(labels(canvas).contains("Sound Off"));

        // Sound On ends the test as it began, leaving sound on for the other tests.
        command("Sound On");
        assertTrue(canvas.soundEnabled);
        assertTrue(labels(canvas).contains("Sound Off"));
        assertFalse(labels(canvas).contains("Sound On"));
    }

    @Test
    public void aSoundLoadsFromItsMp3AndOneInNoFormatIsAnError() throws IOException {
        // loadSound takes a bare name and keeps the player under "/res/" plus that name.
        canvas.loadSound("Mp3Only");
        assertTrue(canvas.getPlayer("/res/Mp3Only") instanceof Player);
        try {
            canvas.loadSound("Bonus");
            fail("no format of Bonus ships");
        } catch (final IOException expected) {
            // The failed load keeps no player for Bonus.
            assertNull(canvas.getPlayer("/res/Bonus"));
        }
    }

    @Test
    public void helpShowsItsFormAndBackReturns() {
        showsFormAndComesBack("Help");
    }

    @Test
    public void aboutShowsItsFormAndBackReturns() {
        showsFormAndComesBack("About");
    }

    private static void showsFormAndComesBack(final String title) {
        // Both commands are on the title screen, and each form offers Back.
        command(title);
        waitFor(() -> current() instanceof Form);
        assertEquals(title, current().getTitle());

        command("Back");
        waitFor(() -> current() == canvas);
        assertSame(canvas, current());
    }
}
