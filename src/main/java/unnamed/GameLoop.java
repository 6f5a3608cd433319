/*
 * Holds a scene's sprites and a run state, and starts the world's Runnable on a fresh thread. As a
 * SpriteListener, it turns each sprite event into a repaint of the sprite's current bounds through
 * world.repaintRegion. BaseSprite fires leave before changing position and update after it, so
 * onLeave repaints the old area and onUpdate repaints the new one.
 */
package unnamed;

import java.util.Vector;

public class GameLoop implements SpriteListener {
	public GameView world = null;
	public Rect bounds = null;
	public Vector sprites = new Vector();
	private Vector observers = null; 
	private Thread loopThread = null;
	
	/**
	 * 0 after stop, 1 after start or resume, 2 after pause; PacmanCanvas.updateCommands reads the
	 * same values.
	 */
	public int state = 0;

	/**
	 * Start the loop as a thread and return immediately
	 */
	public void start() {
		this.state = 1;

		// A previous loop thread is only interrupted, not joined, before its replacement starts.
		if (null != this.loopThread) {
			this.loopThread.interrupt();
		}
		// The thread runs world's run method as the loop body.
		this.loopThread = new Thread(this.world);
		this.loopThread.start();
		
		notifyStarted(this);
	}

	/**
	 * Stop the game and hide all sprites of the loop.
	 */
	public void stop() {
		this.state = 0;

		if (null != this.loopThread) {
			this.loopThread.interrupt();
		}

		// Hiding each sprite fires onLeave for the visible ones, which repaints their areas so
		// they disappear from the view.
		for (int spriteIndex = 0; spriteIndex < this.sprites.size(); spriteIndex++) {
			((Entity)this.sprites.elementAt(spriteIndex)).setVisible(false);
		}
		
		notifyStopped(this);
	}

	/**
	 * Pause the game.
	 */
	public void pause() {
		// Only the state changes here; the loop thread is not touched, so any pausing depends on
		// code that reads state.
		this.state = 2;
		
		notifyPaused(this);
	}
	
	/**
	 * Resume the game.
	 */
	public void resume() {
		this.state = 1;
		
		notifyResumed(this);
	}
	
	public final void notifyStarted(final Object data) {
		for (int observerIndex = 0; null != this.observers && observerIndex < this.observers.size(); observerIndex++) {
			this.observers.elementAt(observerIndex);
		}
	}
	
	public final void notifyStopped(final Object data) {
		for (int observerIndex = 0; null != this.observers && observerIndex < this.observers.size(); observerIndex++) {
			this.observers.elementAt(observerIndex);
		}
	}
	
	public final void notifyPaused(final Object data) {
		for (int observerIndex = 0; null != this.observers && observerIndex < this.observers.size(); observerIndex++) {
			this.observers.elementAt(observerIndex);
		}
	}
	
	public final void notifyResumed(final Object data) {
		for (int observerIndex = 0; null != this.observers && observerIndex < this.observers.size(); observerIndex++) {
			this.observers.elementAt(observerIndex);
		}
	}

	/**
	 * Each handler builds the rectangle from the sprite's position and size at the moment of the
	 * call.
	 */
	public final void onShow(final Entity sprite) {
		this.world.repaintRegion(
			new Rect(sprite.getX(),sprite.getY(), sprite.getWidth(), sprite.getHeight())
		);
	}

	public final void onImageChange(final Entity sprite) {
		this.world.repaintRegion(
			new Rect(sprite.getX(),sprite.getY(), sprite.getWidth(), sprite.getHeight())
		);
	}

	public final void onLeave(final Entity sprite) {
		this.world.repaintRegion(
			new Rect(sprite.getX(),sprite.getY(), sprite.getWidth(), sprite.getHeight())
		);
	}
	
	/**
	 * Repaint the area of a moved sprite.
	 *
	 * @param	sprite	the sprites that has moved
	 */
	public void onUpdate(final Entity sprite) {
		this.world.repaintRegion(
			new Rect(sprite.getX(),sprite.getY(), sprite.getWidth(), sprite.getHeight())
		);
	}
	
}
