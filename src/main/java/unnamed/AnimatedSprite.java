/*
 * Adds a floating-point position, a speed and a direction angle to BaseSprite, and turns speed and
 * angle into per-axis velocities whenever either changes. Positions are kept as doubles and
 * truncated to ints only when passed to BaseSprite.moveTo, so small steps from moveBy add up over
 * time. setRunning starts a thread on this object whose run hands over to
 * SpriteEvents.runAnimation.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends BaseSprite implements RunnableSprite {
	public double speed = 0;
	public double velocityX = 0;
	public double velocityY = 0;
	public double x = 0;
	public double y = 0;
	public double angle = 0;
	public long delay = 1000;
	public boolean running = false;
	private Thread thread = null;
	
	public AnimatedSprite(final Image image) {
		super(image);
	}
	
	public final Object copy() {
		final AnimatedSprite result = new AnimatedSprite(this.image);
		copyTo(result);
		return result;
	}
	
	public final void copyTo(final AnimatedSprite sprite) {
		super.copyTo(sprite);
		// setSpeed and setAngle both recompute the velocities, so the copy's velocityX and
		// velocityY match this sprite's; position and running are not copied.
		sprite.setSpeed(this.speed);
		sprite.setAngle(this.angle);
		sprite.delay = this.delay;
	}

	public final void setSpeed(double value) {
		this.speed = value;
		updateVelocity();
	}
	
	private void updateVelocity() {
		// The sine is negated because screen y grows downward: angle 0 with speed 2 gives
		// velocityX 2 and velocityY 0, while angle PI/2 gives velocityX about 0 and velocityY -2,
		// which is upward.
		this.velocityY = -Math.sin(this.angle) * this.speed;
		this.velocityX = Math.cos(this.angle) * this.speed;
	}
	
	public final void setAngle(final double value) {
		// Keeps the angle in [0, 2*PI): -PI/2 becomes 2*PI - PI/2 = 3*PI/2, and 7 becomes about
		// 0.717.
		if (value < 0) {
			this.angle = Math.PI*2 + value % (Math.PI*2);
		} else {
			this.angle = value % (Math.PI*2);
		}
		updateVelocity();
	}
	
	public final void setRunning(final boolean value) {
		this.running = value;

		// A thread is started only when none is alive, so repeated calls with true don't start
		// extra threads.
		if (this.running && (null == this.thread || !this.thread.isAlive())) {
			this.thread = new Thread(this);
			this.thread.start();
		} else if (!this.running && null != this.thread && this.thread.isAlive()) {
			this.thread.interrupt();
			this.thread = null;
		}
	}

	public final void setX(final int value) {
		moveToPrecise(value, this.y);
    }

	public final void setY(final int value) {
		moveToPrecise(this.x, value);
	}

	public final void moveTo(final int targetX, final int targetY) {
		this.x = targetX;
		this.y = targetY;
		super.moveTo(targetX,targetY);
	}
	
	public final void moveToPrecise(final double targetX, final double targetY) {
		this.x = targetX;
		this.y = targetY;
		// The cast truncates: x at 10.0 moved by 0.4 three times holds 11.2 and is drawn at 11.
		super.moveTo((int)targetX,(int)targetY);
	}
	
	public final void moveBy(final double byX, final double byY) {
		moveToPrecise(this.x + byX, this.y + byY);
	}
	
	public final void run() {
		SpriteEvents.runAnimation(this);
	}
	
}
