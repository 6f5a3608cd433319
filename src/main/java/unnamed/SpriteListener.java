package unnamed;

/**
 * Sprite lifecycle callbacks; SpriteEvents calls each listener once per event, in list order.
 */
public interface SpriteListener {
    void onCreate(Entity sprite);

    void onUpdate(Entity sprite);

    void onDestroy(Entity sprite);

    void onPause(Entity sprite);
}
