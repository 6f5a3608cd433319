/*
 * Static sprite helpers: one drives an AnimatedSprite's movement on the calling thread; the others
 * notify a sprite's listeners of one event each, in list order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SpriteEvents {

    /**
     * Blocks until running turns false or the thread is interrupted; delay is read once, while the
     * velocity is read again for every step.
     */
    public static final void runAnimation(final AnimatedSprite animation) {
        try {
            final long delay = animation.delay;
            while (animation.running) {
                // Elapsed time is measured because sleep can run longer than asked.
                final long start = System.currentTimeMillis();
                Thread.sleep(delay);
                final long finish = System.currentTimeMillis();
                // Counts part steps too: delay 30 and 65 ms elapsed give 2 whole steps and a third.
                final double steps = (double) (finish - start) / delay;
                for (double i = 0; i < steps; i++) {
                    // Each move covers at most one velocity step, so a late wakeup gives several
                    // small moves.
                    final double amount = Math.min(1, steps - i);
                    animation.moveBy(animation.velocityX * amount, animation.velocityY * amount);
                }
            }
        } catch (final InterruptedException e) {
        }
    }

    /**
     * All four fire methods take the same shape: walk the sprite's listener Vector and cast each
     * element to SpriteListener before calling it.
     */
    public static final void fireLeave(final Entity sprite) {
        final Vector listeners = sprite.getListeners();
        for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
            ((SpriteListener) enumeration.nextElement()).onLeave(sprite);
    }

    public static final void fireShow(final Entity sprite) {
        final Vector listeners = sprite.getListeners();
        for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
            ((SpriteListener) enumeration.nextElement()).onShow(sprite);
    }

    public static final void fireUpdate(final Entity sprite) {
        final Vector listeners = sprite.getListeners();
        for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
            ((SpriteListener) enumeration.nextElement()).onUpdate(sprite);
    }

    public static final void fireImageChange(final Entity sprite) {
        final Vector listeners = sprite.getListeners();
        for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
            ((SpriteListener) enumeration.nextElement()).onImageChange(sprite);
    }
}
