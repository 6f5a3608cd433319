/*
 * Contract for a game view: makes sprites and animations from image files, loads and plays named
 * sounds, measures text and queues repaint rectangles; its run method drives drawing.
 */
package unnamed;

import java.io.IOException;

public interface GameView extends Runnable {

    Entity createSprite(String filename, double width, double height) throws IOException;

    AnimatedSprite createAnimation(String filename, double width, double height) throws IOException;

    void loadSound(String filename) throws IOException;

    void playSound(String filename, boolean sync) throws IOException;

    Dimension measureText(String text);

    LockedValue getLock();

    GameLoop getScene();

    void repaintRegion(Rect rect);

    void repaint();

    int getOffsetX();

    int getOffsetY();

    int getWidth();

    int getHeight();

}
