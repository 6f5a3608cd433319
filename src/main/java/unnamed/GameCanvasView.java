/*
 * Paints a scene's sprites over a filled color and an optional centered image, and also loads
 * sounds and builds scaled sprites from image files. Drawing runs through dirty regions:
 * repaintRegion hands rectangles to RectangleMerger.merge. Until scene.state is 0, run repaints
 * the content clipped to each Rect in the lock's Vector, clears it, flushes and sleeps 30 ms.
 * scene must be set before run or paint, since both read it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvasView extends GameCanvas implements GameView {
    /**
     * Off-screen buffer graphics, taken once; run paints into it and flushGraphics then copies it
     * to the display.
     */
    private final Graphics graphics;
    public Font font = Font.getDefaultFont();
    public int red = 255;
    public int green = 255;
    public int blue = 255;
    public Image backgroundImage = null;
    public String backgroundKey = null;
    /**
     * Images by key, filled by putImage and read by setBackground.
     */
    private final Hashtable images = new Hashtable();
    private Rect clip = null;
    private final Hashtable players = new Hashtable();
    /**
     * The locked value is the Vector of Rect regions still to repaint.
     */
    public final LockedValue lock = new LockedValue(new Vector());
    public GameLoop scene = null;
    public boolean soundEnabled = true;

    public GameCanvasView() {
        // false keeps key events delivered to the canvas's key handlers.
        super(false);
        graphics = getGraphics();
    }

    /**
     * Tries .wav, .mp3, .amr and .mid in that order and keeps the first that yields a Player; for
     * example with only boom.mid present, three attempts fail quietly and the fourth is stored
     * under boom.
     */
    public void loadSound(final String soundName) throws IOException {
        final String types[] = {".wav", ".mp3", ".amr", ".mid"};
        final String mimes[] = {"audio/x-wav", "audio/mpeg", "audio/amr", "audio/midi"};
        Player player = null;
        for (int i = 0; null == player && i < types.length; i++) {
            InputStream stream = null;
            try {
                stream = getClass().getResourceAsStream(soundName + types[i]);
                // MIDP refuses a missing stream, but MicroEmulator makes a Player of it that never
                // plays; without a Player the game plays a tone instead
                if (null == stream)
                    throw new IOException(soundName + types[i]);
                player = Manager.createPlayer(stream, mimes[i]);
                putPlayer(soundName, player);
            } catch (final Exception error) {
                if (null != stream)
                    stream.close();
                // The last format's failure is raised; the ones before it let the next one be tried.
                if (i >= types.length - 1)
                    throw new IOException(error.getMessage());
            }
        }
    }

    public final Object getPlayer(final String soundName) {
        return players.get(soundName);
    }

    public final void putPlayer(final String soundName, final Object soundPlayer) {
        players.put(soundName, soundPlayer);
    }

    /**
     * An unknown name gives null, whose start call fails and surfaces as an IOException like any
     * player error; with sound disabled nothing is looked up.
     */
    public void playSound(final String soundName, boolean sync) throws IOException {
        if (soundEnabled) {
            final Object player = getPlayer(soundName);
            try {
                ((Player) player).start();
            } catch (final Exception error) {
                throw new IOException(error.getMessage());
            }
        }
    }

    /**
     * width and height are scale factors for the double overload, not pixels: 0.5 turns a 64x32
     * file into a 32x16 averaged image.
     */
    public Entity createSprite(final String fileName, final double width, final double height) throws IOException {
        final Image originalImage = Image.createImage(fileName);
        final Image image = ImageScaler.scaleImage(originalImage, width, height, true);
        return new BaseSprite(image);
    }

    public AnimatedSprite createAnimation(final String fileName, final double width, final double height) throws IOException {
        final Image originalImage = Image.createImage(fileName);
        final Image image = ImageScaler.scaleImage(originalImage, width, height, true);
        return new AnimatedSprite(image);
    }

    public final Dimension measureText(final String text) {
        return new Dimension(font.stringWidth(text), font.getHeight());
    }

    /**
     * Sprites are handed to drawIfVisible in Vector order after the background, so later entries
     * cover earlier ones.
     */
    public final void paint(final Graphics context) {
        drawBackground(context);
        final Vector sprites = scene.sprites;
        for (int i = 0; i < sprites.size(); i++)
            ((Entity) sprites.elementAt(i)).drawIfVisible(context);
    }

    public void drawBackground(final Object context) {
        final Graphics canvasContext = (Graphics) context;
        // Packs the channels as 0xRRGGBB; 255, 128, 0 becomes 0xFF8000.
        canvasContext.setColor((red << 16) | (green << 8) | (blue));
        canvasContext.fillRect(0, 0, getWidth(), getHeight());
        if (backgroundImage != null) {
            final Rect clip = getClip();
            // HCENTER anchors x at the image's middle, and y centers it vertically in the clip: a
            // 240x320 view with a 200-high image draws at 120, 60.
            canvasContext.drawImage(
                    backgroundImage,
                    clip.getX() + clip.getWidth() / 2,
                    clip.getY() + (clip.getHeight() - backgroundImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER
            );
        }
    }

    public final void paintDirtyRegions(final Object context) {
        // Holding the lock while draining means no other locked call can add regions halfway;
        // clearing at the end makes each queued region paint once.
        lock.runLocked(new Callback() {
            public final void process(final Object value, final Vector arguments) {
                final Vector regions = (Vector) value;
                for (int i = 0; i < regions.size(); i++) {
                    final Rect region = (Rect) regions.elementAt(i);
                    ((Graphics) context).setClip(region.getX(), region.getY(), region.getWidth(), region.getHeight());
                    paintContent(context);
                }
                regions.removeAllElements();
            }
        }, null);
    }

    public final void setBackground(final String key) {
        if (null != key) {
            // A key missing from images leaves backgroundImage null yet still records the key.
            backgroundImage = (Image) images.get(key);
            this.backgroundKey = key;
        } else {
            backgroundImage = null;
            this.backgroundKey = null;
        }
        repaintRegion(new Rect(0, 0, getWidth(), getHeight()));
    }

    public final void putImage(final String key, final Image image) {
        images.put(key, image);
    }

    /**
     * Only stores the channels; they show at the next painted region.
     */
    public final void setBackgroundColor(final int redColor, final int greenColor, final int blueColor) {
        this.red = redColor;
        this.green = greenColor;
        this.blue = blueColor;
    }

    public final Rect getClip() {
        if (null == clip)
            return new Rect(0, 0, getWidth(), getHeight());
        else
            return clip;
    }

    public final void run() {
        try {
            // Ends once scene.state becomes 0 or the thread is interrupted; each frame takes about
            // 30 ms plus paint time.
            while (0 != scene.state) {
                paintDirtyRegions(graphics);
                flushGraphics();
                Thread.sleep(30);
            }
        } catch (final InterruptedException e) {
        }
    }

    public final LockedValue getLock() {
        return lock;
    }

    public final GameLoop getScene() {
        return scene;
    }

    public final void repaintRegion(final Rect rect) {
        RectangleMerger.merge(this, rect);
    }

    public final void paintContent(final Object context) {
        paint((Graphics) context);
    }

    public final int getOffsetX() {
        return 0;
    }

    public final int getOffsetY() {
        return 0;
    }
}
