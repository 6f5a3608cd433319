package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: Exit ends the MIDlet, and the emulator goes back to its launcher. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Emulator.start();
        assertSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());

        Emulator.command("Exit");
        Emulator.waitFor(() -> Emulator.midlet != MIDletBridge.getCurrentMIDlet());
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
