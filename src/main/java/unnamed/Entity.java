package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Sprite contract used by the game; BaseSprite implements it.
 */
public interface Entity {
	/**
	 * Return a copy of this entity.
	 *
	 * @return	copy of this entity
	 */
	public Object copy();
	
	/**
	 * Copy the sprite image from another sprite.
	 *
	 * @param	sprite	the sprite whose image to use
	 */
	public void setImageFrom(final Entity sprite);

	/**
	 * Registers a listener of the sprite.
	 *
	 * @param	listener	listener to add
	 */
	public void addListener(final SpriteListener listener);
	
	/**
	 * Return all listeners.
	 *
	 * @return	all listeners
	 */
	public Vector getListeners();

	/**
	 * Adds a property key with empty data to the properties stored
	 * for this sprite.
	 *
	 * @param	key	key to be added
	 */
	public void registerProperty(final Object key);
	
	/**
	 * Delete this property again.
	 *
	 * @param	key	key to remove
	 */
	public void removeProperty(final Object key);
	
	/**
	 * Return all properties.
	 *
	 * @return	hash table with all properties stored for this sprite
	 */
	public Hashtable getProperties();

	/**
	 * Returns whether or not two visible sprites are currently colliding.
	 * The bounds are compared first; pixel level collision is only
	 * available for native sprites.
	 *
	 * @param	sprite	Sprite with which to check for a collision
	 * @param	pixelLevel	true if the drawn pixels shall be compared after the bounds
	 * @param	border	amount by which each side of the bounds is shrunk
	 * @return	true if the sprites are colliding, else false
	 */
	public boolean isColliding(final Entity sprite, final boolean pixelLevel, final int border);
	
	/**
	 * Positions and sizes are whole pixels; AnimatedSprite keeps its fractional position
	 * separately.
	 */
	public int getX();
	public int getY();
	public void setX(final int x);
	public void moveTo(final int x, final int y);
	public void setY(final int y);

	public int getWidth();
	public int getHeight();
	
	public boolean isVisible();
	/**
	 * BaseSprite fires an event only when the value actually changes.
	 */
	public void setVisible(final boolean value);
	
	/**
	 * Takes Object; BaseSprite casts it to Graphics, so any other type fails at run time.
	 */
	public void drawIfVisible(final Object graphics);
}
