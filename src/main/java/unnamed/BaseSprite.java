/*
 * Wraps a MIDP Sprite as an Entity that starts hidden and reports each visible change to
 * SpriteEvents: showing, hiding, image swaps and moves. A move fires a leave for the old area and
 * then an update for the new one. The sprite also carries a property table and a listener list,
 * which copyTo passes on to another sprite. It also offers a collision test that checks bounds
 * first and pixels second.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BaseSprite extends Sprite implements Entity {
	public Image image = null;
	private final Vector listeners = new Vector();
	public final Hashtable properties = new Hashtable();

	public BaseSprite(final Image image) {
		super(image);
		this.image = image;
		// Calls Sprite's setVisible directly, so the initial hide fires no event.
		super.setVisible(false);
	}

	public Object copy() {
		final BaseSprite result = new BaseSprite(image);
		copyTo(result);
		return result;
	}
	
	public final void copyTo(final BaseSprite sprite) {
		// Values go into the target by reference; keys the target already has are overwritten, and
		// its other keys remain.
		Enumeration enumeration = this.properties.keys();
		Object key;
		
		while (enumeration.hasMoreElements()) {
			key = enumeration.nextElement();
			
			sprite.setProperty(key, this.properties.get(key));
		}
		
		enumeration = this.listeners.elements();
		
		while (enumeration.hasMoreElements()) {
			// addListener skips listeners the target already has, so copying twice never registers
			// one twice.
			sprite.addListener((SpriteListener)enumeration.nextElement());
		}
	}
	
	public final void addListener(final SpriteListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final Vector getListeners() {
		// Returns the live vector, not a copy, so changes to it change who receives this sprite's
		// events.
		return this.listeners;
	}
	
	public final void registerProperty(final Object key) {
		setProperty(key, "");
	}
	
	public final void setProperty(final Object key, final Object data) {
		this.properties.put(key, data);
	}
	
	public final void removeProperty(final Object key) {
		this.properties.remove(key);
	}
	
	public final Hashtable getProperties() {
		return this.properties;
	}
	
	public final void updateImage(final Image image) {
		// The frame size equals the whole image, so the new image becomes a single frame.
		super.setImage(image, image.getWidth(), image.getHeight());
		this.image = image;
		SpriteEvents.fireImageChange(this);
	}

	public final void setImageFrom(final Entity source) {
		// The cast requires the source to be a BaseSprite; any other Entity throws
		// ClassCastException.
		updateImage(((BaseSprite)source).image);
	}
	
	public final void setVisible(final boolean value) {
		// Event only should be fired if it really changes 
		final boolean changed = value != super.isVisible();
		super.setVisible(value);
		// Layer's constructor calls setVisible before this class's fields are set, so listeners
		// may still be null here; there is no one to notify then.
		if (changed && null != this.listeners) {
			if (value) {
				SpriteEvents.fireShow(this);
			} else {
				SpriteEvents.fireLeave(this);
			}
		}
	}
	
	public final void drawIfVisible(final Object graphics) {
		if (super.isVisible()) {
			super.paint((Graphics)graphics);
		}
	}
	
	public final boolean isColliding(final Entity sprite, final boolean pixelLevel, final int border) {
		if (super.isVisible() && sprite.isVisible()) {
			// compare the bounds first, shrunk by the border on each side
			boolean result = false;
			
			if (0 == border) {
				result = (new Rect(
						super.getX(), super.getY(), 
						super.getWidth(), super.getHeight()
				)).intersects(new Rect(
						sprite.getX(), sprite.getY(), 
						sprite.getWidth(), sprite.getHeight()
				));
			} else {
				// Each side shrinks by border: a 16x16 sprite at (0,0) with border 2 is tested as
				// (2,2) with size 12x12, so contact within the margins is ignored.
				result = (new Rect(
						super.getX() + border, super.getY() + border, 
						super.getWidth() - border*2, super.getHeight() - border*2
				)).intersects(new Rect(
						sprite.getX() + border, sprite.getY() + border, 
						sprite.getWidth() - border*2, sprite.getHeight() - border*2
				));
			}
			
			if (result) {
				if (pixelLevel) {
					// The pixel comparison runs only after the bounds test passes, and it needs
					// the other Entity to be a Sprite.
					if (sprite instanceof Sprite) {
						return super.collidesWith((Sprite)sprite, pixelLevel);
					} else {
						throw new RuntimeException("Can only compare on pixel level with native sprites!");
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}
	
	public void setX(final int x) {
		// Goes through moveTo, which AnimatedSprite overrides, so moving along one axis fires the
		// same events.
		moveTo(x, super.getY());
    }
	
	public void setY(final int y) {
		moveTo(super.getX(), y);		
	}
	
	public void moveTo(final int x, final int y) {
		// Unchanged coordinates fire nothing, and a hidden sprite fires neither leave nor update.
		final boolean changedLoc = x != super.getX() || y != super.getY();
		
		// notify about the old area before the move
		if (changedLoc && super.isVisible()) {
			SpriteEvents.fireLeave(this);
		}
		
		super.setPosition(x, y);

		// notify about the new area after the move
		if (changedLoc && super.isVisible()) {
			SpriteEvents.fireUpdate(this);
		}
	}
}
