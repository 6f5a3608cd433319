package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;

/**
 * Canvas class to display the game for MEPacman.
 */

public final class PacmanCanvas extends GameCanvasView implements CommandListener,GameHost {
	/** Graphic for "powered by java" */
	private Image poweredByImage = null;
	/** key commands */
	private final Command startCommand = new Command("Start","Start Game",Command.ITEM,1);
	private final Command pauseCommand = new Command("Pause",Command.STOP,1);
	private final Command resumeCommand = new Command("Resume",Command.STOP,1);
	public final Command exitCommand = new Command("Exit",Command.EXIT,2);
	private final Command aboutCommand = new Command("About",Command.HELP,3);
	private final StringItem[] aboutItems = {new StringItem("","(C) 2000-2005 by Alex Sample.\nVersion " + "1.0.2" + "\nThis program is freeware for non-commercial use and is distributed without any warranties.")};
	private final Form aboutForm = new Form("About",aboutItems);
	private final StringItem[] trialItems = {new StringItem("","")}; 
	private final Form trialForm = new Form("Trial",trialItems);
	private final Command helpCommand = new Command("Help",Command.HELP,3);
	private final StringItem[] helpItems = {new StringItem("","Try to collect all the food items " +
		"in the dungeon while evading the ghosts which are chasing you. You can control the pacman " + 
		"using the UP,LEFT,RIGHT and DOWN keys or the 2,4,6 and 8 keys. Across the maze you can also " + 
		"find some vitamin pills which boost the strength of the pacman for about 10 seconds. During " +
		"that time the pacman is faster than the ghosts and can eat them which grants extra points. " +
		"Have fun with the game!")};
	private final Form helpForm = new Form("Help",helpItems);
	private final Command backCommand = new Command("Back",Command.BACK,1);
	private final Command soundOffCommand = new Command("Sound Off","Switch Off Sound",Command.ITEM,3);
	private final Command soundOnCommand = new Command("Sound On","Switch On Sound",Command.ITEM,3);
	/** the display instance for this MIDlet */
	private final Display display;
	
	/**
	 * Create the canvas instance.
	 *
	 * @param   display	the display instance for this MIDlet
	 */
	public PacmanCanvas( final Display display) throws IOException {
		// initialize runs before the scene exists, so nothing in it may touch this.scene.
		this.display = display;
		initialize();
		
		this.scene = new PacmanGame();
		this.scene.world = this;
		
		((PacmanGame)this.scene).loadResources();
	}
	
	/** 
	 * Initialize the canvas.
	 */
	public final void initialize() throws IOException {
		this.aboutForm.addCommand(this.backCommand);
		this.aboutForm.setCommandListener(this);

		this.trialForm.addCommand(this.backCommand);
		this.trialForm.setCommandListener(this);
		
		this.helpForm.addCommand(this.backCommand);
		this.helpForm.setCommandListener(this);
		
		// init the commands
		addCommand(this.exitCommand);
		// poweredByImage is still null here, so About is added. It is removed below once the image
		// loads.
		updateCommands(0);
		
		super.setBackgroundColor(0xB0,0x49,0x0A);

		Image titleImage;
		Image rawImage = null;
		
		// load graphics
		try {
			// load image that will be used as title screen
			rawImage = Image.createImage("/res/PMTitle.png");
			// scale image so that it is shown in full size on screen, if possible
			final double scaleFactor = Math.min(1.0 * getWidth() / rawImage.getWidth(), 1.0 * getHeight() / rawImage.getHeight());
			// The smaller ratio keeps the aspect ratio: a 352x208 image on a 176x208 screen gets
			// 0.5 and becomes 176x104.
			titleImage = ImageScaler.scaleImage(rawImage,(int)(scaleFactor * rawImage.getWidth()),
				(int)(scaleFactor * rawImage.getHeight()),true);
		} catch (final OutOfMemoryError error) {
			// load the image again and fit the title's aspect ratio into the screen
			final int SCREEN_WIDTH = getWidth(), SCREEN_HEIGHT = getHeight();
			// Fixed width-to-height ratio for the fallback; the loaded image is not measured in
			// this branch.
			final double TARGET_RATIO = 1.4953271028037383;
			final double SCREEN_RATIO = ((double)SCREEN_WIDTH)/SCREEN_HEIGHT;
			// A target wider than the screen keeps the full width and shrinks the height. A
			// 176x208 screen gives 0.846/1.495, about 0.566, so 176x117.
			final double scaleFactor1D = TARGET_RATIO > SCREEN_RATIO ? 1.0 : TARGET_RATIO/SCREEN_RATIO;
			final double scaleFactor2D = TARGET_RATIO > SCREEN_RATIO ? SCREEN_RATIO/TARGET_RATIO : 1.0;
			
			// A second OutOfMemoryError here is not caught and leaves the constructor.
			rawImage = Image.createImage("/res/PMTitle.png");
			
			titleImage = ImageScaler.scaleImage(rawImage, 
				(int)(SCREEN_WIDTH * scaleFactor1D), 
				(int)(SCREEN_HEIGHT * scaleFactor2D),false
			);
		}
		
		// Any failure here, including a missing image, leaves poweredByImage null and keeps About
		// in the menu.
		try {
			// load the "powered by java" image, a smaller one for small screens
			rawImage = Image.createImage("/res/" + (getWidth() >= 200 && getHeight() >= 200 ? "JavaPowered.png" : "JavaPowered_small.png"));
			this.poweredByImage = ImageScaler.scaleImage(rawImage,1.0,1.0,true);
			// remove about command
			removeCommand(this.aboutCommand);
		} catch (final Exception e) {
			// ok, we keep the about command
		}

		putImage("Title",titleImage);
		setBackground("Title");

		// Switches to the small font when the measured height of "x" exceeds a tenth of the
		// screen, e.g. more than 16 pixels on a 160-pixel-high screen.
		if ( measureText( "x").height > 0.1 * getHeight()) {
			this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
	}

///////////////////////////// GameHost support

	public final Entity createSprite(final String filename, final double width, final double height) throws IOException {
		// Callers pass bare file names; every resource is read from under /res/.
		return super.createSprite("/res/" + filename,width,height);
	}

	public final AnimatedSprite createAnimation(final String filename, final double width, final double height) throws IOException {
		return super.createAnimation("/res/" + filename,width,height);
	}

	public final void loadSound(final String filename) throws IOException {
		super.loadSound("/res/" + filename);
	}
	
	/**
	 * With sound disabled nothing plays and nothing is thrown.
	 */
	public final void playSound(final String filename,final boolean sync) throws IOException {
		if (super.soundEnabled) {
			// Without a loaded player, some names get a beep through playTone(note, milliseconds,
			// volume) and all others stay silent.
			if (null == getPlayer("/res/" + filename)) {
				// play a tone instead if the sound is not available
				try {
					if ("Ghost".equals(filename) ||
						("Bonus".equals(filename)) ||
						("Dead".equals(filename))) {
						Manager.playTone(72,100,25);
					} else if ("Vitamin".equals(filename) ||
						("VitEnd".equals(filename))) {
						Manager.playTone(72,1000,35);
					}
				} catch (final Exception e) {
					// Only the message survives; the original exception type is lost.
					throw new IOException(e.getMessage());
				}					
			} else {
				super.playSound("/res/" + filename,sync);
			}
		}
	}

	/**
	 * Draw the background, the powered-by image on the title screen and
	 * the lives, score and level texts on the maze screen.
	 *
	 * @param   g	Graphic context to draw on
	 */
	public final void drawBackground(final Object g) {
		super.drawBackground(g);
		
		// On the title screen the powered-by image sits in the bottom-right corner.
		if ("Title".equals(super.backgroundKey) && null != this.poweredByImage) {
			((Graphics)g).drawImage(this.poweredByImage,super.getWidth() - this.poweredByImage.getWidth(),super.getHeight() - this.poweredByImage.getHeight(),0);
		}
		
		// Drawn only while this canvas is the current screen, not while a form is shown.
		if ("Maze".equals(super.backgroundKey) && this.display.getCurrent() == this) {
			final Graphics graphics = (Graphics)g;
			final PacmanGame world = (PacmanGame)this.scene;
			
			// print lives and score
			graphics.setColor(0xFF,0xFF,0x00);
			graphics.setFont(font);
			// A positive panel x means a side panel, so labels and values take four lines;
			// otherwise two combined lines are used.
			if (world.panelBounds.getX() > 0) {
				graphics.drawString("Lives:",world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 1,Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + world.lives,world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 2,Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("Score:",world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 3,Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + world.score,world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 4,Graphics.BASELINE | Graphics.LEFT);
			} else {
				graphics.drawString("Lives: " + world.lives,world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 1,Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("Score: " + world.score,world.panelBounds.getX(),world.panelBounds.getY() + font.getHeight() * 2,Graphics.BASELINE | Graphics.LEFT);
			}
			
			// draw level-xy
			if (world.levelStarting) {
				graphics.setColor(0x00,0xFF,0xFF);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

				graphics.drawString("Level " + world.level,world.bounds.getX() + world.bounds.getWidth()/2,world.bounds.getY() + world.bounds.getHeight()/2,Graphics.BASELINE | Graphics.HCENTER);
			}
			
			if (world.lives <= 0) {
				graphics.setColor(0xFF,0x80,0x00);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				graphics.drawString("Game over",getWidth()/2,getHeight()/2,Graphics.BASELINE | Graphics.HCENTER);
				// This runs on every repaint after game over; in MIDP, adding a command that is
				// already present has no effect.
				updateCommands(3);
			} else {
				// Black lines along the left, top and right edges of the maze bounds.
				graphics.setColor(0x00,0x00,0x00);
				graphics.drawLine(world.bounds.getX(),world.bounds.getY(),world.bounds.getX(),world.bounds.getY() + world.bounds.getHeight());
				graphics.drawLine(world.bounds.getX(),world.bounds.getY(),world.bounds.getX() + world.bounds.getWidth(),world.bounds.getY());
				graphics.drawLine(world.bounds.getX() + world.bounds.getWidth() - 1,world.bounds.getY(),world.bounds.getX() + world.bounds.getWidth() - 1,world.bounds.getY() + world.bounds.getHeight());
			}
		}
	}
	
	/**
	 * Set the available commands depending on the current game state.
	 *
	 * @param	state	current game state for which to set the available commands
	 */
	public final void updateCommands(final int state) {
		// States as GameLoop sets them are 1 running, 2 paused and 0 stopped; 3 is passed here for
		// game over.
		if (1 == state) {
			removeCommand(this.resumeCommand);
			addCommand(this.pauseCommand);
		} else {
			removeCommand(this.pauseCommand);
			
			if (2 == state) {
				addCommand(this.resumeCommand);
			} else if (3 == state || 0 == state) {
				addCommand(this.startCommand);
			}
		}
		
		// While running only Exit and Pause remain. Otherwise Help, one sound toggle and, without
		// the powered-by image, About are offered.
		if (1 == state) {
			removeCommand(this.startCommand);
			removeCommand(this.helpCommand);
			removeCommand(this.aboutCommand);
			removeCommand(this.soundOffCommand);
			removeCommand(this.soundOnCommand);
		} else {
			if (null == this.poweredByImage) {
				addCommand(this.aboutCommand);
			}
			if (this.soundEnabled) {
				addCommand(this.soundOffCommand);
			} else {
				addCommand(this.soundOnCommand);
			}
			addCommand(this.helpCommand);
		}
	}

	/**
	 * Toggle between 'pause' and 'running' status of the game.
	 */
	public final void togglePause() {
		// The state read after pause or resume decides which commands follow.
		if (1 == this.scene.state) {
			this.scene.pause();
		} else {
			this.scene.resume();
		}
		updateCommands(this.scene.state);
	}
	
	/**
	 * Start the game.
	 */
	public final void startGame() {
		// Commands switch to the running set before the loop thread starts.
		updateCommands(1);
		setBackgroundColor(0x00,0x00,0x00);
		this.scene.start();
		// One frame is drawn and flushed immediately.
		paint( getGraphics());
		flushGraphics();
	}
	
///////////////////////////// key handling

	/**
	 * Handle key events, passing the direction as 1 = up, 2 = down, 4 = left, 8 = right.
	 *
	 * @param	key	the key code
	 */
	public final void keyPressed( final int key) {
		// Game actions are checked first. 50, 52, 54 and 56 are the key codes of 2, 4, 6 and 8 and
		// are reached only when no direction action matched.
		final int gameAction = getGameAction( key);
		
		if (Canvas.LEFT == gameAction) {
			((PacmanGame)this.scene).onDirectionKey(4);
		} else if (Canvas.RIGHT == gameAction) {
			((PacmanGame)this.scene).onDirectionKey(8);
		} else if (Canvas.UP == gameAction) {
			((PacmanGame)this.scene).onDirectionKey(1);
		} else if (Canvas.DOWN == gameAction) {
			((PacmanGame)this.scene).onDirectionKey(2);
		} else if (50 == key) {
			((PacmanGame)this.scene).onDirectionKey(1);
		} else if (52 == key) {
			((PacmanGame)this.scene).onDirectionKey(4);
		} else if (54 == key) {
			((PacmanGame)this.scene).onDirectionKey(8);
		} else if (56 == key) {
			((PacmanGame)this.scene).onDirectionKey(2);
		} 
	}
	
	/**
	 * Handle key events:
	 *
	 * @param	key	the key code
	 */
	public final void keyRepeated( final int key) {
		// Holding a key keeps resending its direction.
		keyPressed( key);
	}
		
	/**
	 * Handle command events.
	 *
	 * @param	command	the command
	 * @param   displayable	display from which the command came
	 */
	public final void commandAction( final Command command, final Displayable displayable) {
		// Exit never reaches here, because the MIDlet handles it before forwarding.
		if (command == this.startCommand) {
			// Cleared here, on the event thread that paints, so that no paint takes the game-over
			// branch and puts its commands back until the new maze is drawn, after lives are reset.
			setBackground(null);
			// startGame waits out the 2 s of the level start; on a thread of its own it leaves the
			// event thread free to show them
			new Thread(new Runnable() {
				public final void run() {
					startGame();
				}
			}).start();
		} else if (command == this.pauseCommand || command == this.resumeCommand) {
			togglePause();
		} else if (command == this.soundOffCommand) {
			// The sound commands are swapped here directly rather than through updateCommands.
			this.soundEnabled = false;
			addCommand(this.soundOnCommand);
			removeCommand(this.soundOffCommand);
		} else if (command == this.soundOnCommand) {
			this.soundEnabled = true;
			addCommand(this.soundOffCommand);
			removeCommand(this.soundOnCommand);
		} else if (command == this.aboutCommand) {
			// Back on any of the three forms returns to this canvas.
			this.display.setCurrent(this.aboutForm);
		} else if (command == this.helpCommand) {
			this.display.setCurrent(this.helpForm);
		} else if (command == this.backCommand) {
			// back to the game view
			this.display.setCurrent(this);
		}
	}
	
	/**
	 * Render the game world based on the given maze definition.
	 *
	 * @param	maze	character maze representation
	 * @param	wallSprite	sprite for a wall element
	 * @param	mazeBounds	outer bounds of the maze
	 * @param	spaceX	width of each cell
	 * @param	spaceY	height of each cell
	 */
	public final void renderMaze( final char[][] maze, final Entity wallSprite, final Rect mazeBounds, final double spaceX, final double spaceY) {
		// Render maze onto an image and use it as background
		final Image backgroundImage = Image.createImage(super.getWidth(),super.getHeight());
		final Graphics graphics = backgroundImage.getGraphics();
		
		// clear screen
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,super.getWidth(),super.getHeight());
		
		// Every '#' cell reuses the one wall sprite, which must be visible or nothing is drawn.
		// Positions are truncated: x 3 with spaceX 7.5 lands 22 pixels right of the maze edge.
		for (int y = 0; y < maze.length; y++) {
			for (int x = 0; x < maze[y].length; x++) {
				if ('#' == maze[y][x]) {
					wallSprite.moveTo(mazeBounds.getX() + (int)(x * spaceX),mazeBounds.getY() + (int)(y * spaceY));
					wallSprite.drawIfVisible(graphics);
				}
			}
		}
		
		// Walls are drawn once; later frames reuse this image as the background.
		super.putImage("Maze", backgroundImage);
		super.setBackground("Maze");
	}
	
	public final void showTrial(final String messageTrial) {
		// The single text item is reused for every trial message.
		this.trialItems[0].setText(messageTrial);
		this.display.setCurrent(this.trialForm);
	}
	
}
