package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import de.peldatec.jmepacman.MEPacmanMIDlet;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator, headless, and drives it as the emulator
 * does: commands through the MIDlet's commandAction on its event thread, keys through the canvas.
 */
final class Emulator {
    static MEPacmanMIDlet midlet;
    static PacmanCanvas canvas;
    static PacmanGame game;

    private Emulator() {
    }

    /** Starts the emulator with extra arguments, such as a screen size, unless it runs already. */
    static synchronized void start(final String... deviceArguments) {
        if (null != midlet) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final String[] arguments = new String[deviceArguments.length + 5];
        System.arraycopy(deviceArguments, 0, arguments, 0, deviceArguments.length);
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", MEPacmanMIDlet.class.getName()},
            0, arguments, deviceArguments.length, 5);
        Headless.main(arguments);
        midlet = (MEPacmanMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof PacmanCanvas);
        canvas = (PacmanCanvas) current();
        game = (PacmanGame) canvas.scene;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The commands that a screen offers now, which MIDP keeps to the screen itself. */
    private static Vector commands(final Displayable displayable) {
        try {
            final Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(displayable);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The labels of the commands that a screen offers now. */
    static Vector labels(final Displayable displayable) {
        final Vector labels = new Vector();
        final Vector commands = commands(displayable);
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** The command of that label that a screen offers now, failing if there is none. */
    static Command find(final Displayable displayable, final String label) {
        final Vector commands = commands(displayable);
        for (int i = 0; i < commands.size(); i++) {
            if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
                return (Command) commands.elementAt(i);
            }
        }
        throw new AssertionError(label + " is not offered: " + labels(displayable));
    }

    /** Selects the command of that label on the current screen. */
    static void command(final String label) {
        final Displayable displayable = current();
        select(find(displayable, label), displayable);
    }

    /**
     * Hands a command to the MIDlet on the emulator's event thread, between its paints, as a soft
     * key does, and waits for it.
     */
    static void select(final Command command, final Displayable displayable) {
        final AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            midlet.commandAction(command, displayable);
            done.set(true);
        });
        waitFor(done::get);
    }

    /** Polls for up to fifteen seconds. */
    static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    static void pause(final long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of the game that the game keeps to itself. */
    static Object get(final String name) {
        try {
            final Field field = PacmanGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(final String name, final Object value) {
        try {
            final Field field = PacmanGame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a PacmanGame method that takes one sprite and answers directions. */
    static int call(final String name, final Class type, final Entity sprite) {
        try {
            final Method method = PacmanGame.class.getDeclaredMethod(name, new Class[] {type});
            method.setAccessible(true);
            return ((Integer) method.invoke(game, new Object[] {sprite})).intValue();
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
