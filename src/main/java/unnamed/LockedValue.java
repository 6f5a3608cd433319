/*
 * Holds one fixed object and runs callbacks on it one at a time, synchronized on the holder, then
 * returns it.
 */
package unnamed;

import java.util.Vector;

public final class LockedValue {
    public final Object value;

    public LockedValue(final Object object) {
        value = object;
    }

    public final synchronized Object runLocked(final Callback function, final Vector arguments) {
        function.process(value, arguments);
        return value;
    }
}
