package unnamed;

/**
 * Sprite callbacks; SpriteEvents calls each listener once per event, in list order. onLeave comes
 * when a sprite is hidden or is about to move, onUpdate after it moved, onShow when it is shown
 * and onImageChange when its image is replaced.
 */
public interface SpriteListener {
    void onLeave(Entity sprite);

    void onUpdate(Entity sprite);

    void onShow(Entity sprite);

    void onImageChange(Entity sprite);
}
