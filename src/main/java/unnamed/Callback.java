/*
 * Hook that LockedValue.runLocked calls with its held value and arguments.
 */
package unnamed;

import java.util.Vector;

public interface Callback {
    void process(Object value, Vector arguments);
}
