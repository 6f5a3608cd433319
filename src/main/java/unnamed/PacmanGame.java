package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Encapsulates the game logic.<br>
 * <br>
 * This class defines the backend of the game.
 *
 */
public final class PacmanGame extends GameLoop implements SpriteListener
{
	/**
	 * Filenames for all of Pacman's animations.
	 */
	private static final String[] pacmanFrameNames =
		{"Pacman1", "Pacman2", "Pacman4", "Pacman8", "Pacman17", "Pacman18", "Pacman20", "Pacman24"};

	/**
	 * Score value for each bonus type.
	 */
	private static final int[] bonusScores = {100, 100, 100, 300, 300, 500, 500, 700, 700, 1000, 1000, 2000, 2000, 3000, 3000, 5000};
	
	/**
	 * Score value for each successive ghost eaten.
	 */
	private static final int[] ghostScores = {100, 200, 200, 400, 400, 400, 400, 800};
	
	
	/**
	 * Boundaries of the status panel.
	 */
	public Rect panelBounds;

	/**
	 * The sprite representing Pacman.
	 */
	private AnimatedSprite pacman = null;
	
	/**
	 * A collection containing all of Pacman's animations.
	 */
	private final Hashtable pacmanFrames = new Hashtable();
	
	/**
	 * A collection containing all the ghosts.
	 */
	private Vector ghosts = new Vector();
	
	/**
	 * An entity representing a ghost in fleeing mode.
	 */
	private Entity fleeingSprite = null;
	
	/**
	 * The normal animation of each ghost.
	 */
	private final Hashtable ghostNormalSprites = new Hashtable();
	
	/**
	 * An entity representing a piece of food.
	 */
	private Entity foodSprite;
	
	/**
	 * The wall variant used to draw the current maze.
	 */
	private Entity mazeWallSprite;
	
	/**
	 * A wall sample used to calculate size values.
	 */
	private Entity wallSample;
	
	/**
	 * An entity representing a vitamin pill.
	 */
	private Entity vitaminSprite;
	
	/**
	 * An array containing an entity for each wall variant.
	 */
	private Entity[] wallSprites = new Entity[4];
	
	/**
	 * The level on which the player is playing.
	 */
	public int level;
	
	/**
	 * The player's score.
	 */
	public int score;
	
	/**
	 * Pacman's remaining lives.
	 */
	public int lives;
	
	
	/**
	 * The horizontal scale of all sprites and animations.
	 */
	private double scaleX = 1;
	
	/**
	 * The vertical scale of all sprites and animations.
	 */
	private double scaleY = 1;

	/**
	 * The 'status' of each cell in the maze.
	 */
	private final char[][] mazeChars = new char[66][74];

	/**
	 * The sprite at each cell in the maze. This is used by the collision
	 * detection algorithm.
	 */
	private final Entity[][] mazeSprites = new Entity[66][74];
	
	/**
	 * The number of food pieces left to eat.
	 */
	private int foodRemaining;

	/**
	 * A timer that plays the sound announcing the vitamin's end.
	 */
	private Timer vitaminTimer = null;

	/**
	 * A timer that ends the vitamin's effect.
	 */
	private Timer vitaminEndTimer = null;

	/**
	 * Whether the vitamin is currently active.
	 */
	private boolean vitaminActive = false;

	/**
	 * Is the level just beginning or in progress?
	 */
	public boolean levelStarting = false;

	/**
	 * A counter telling us when we should toggle Pacman's animation.
	 */
	private int frameCounter = 0;
	
	/**
	 * A direction queued for the next 'turn' by Pacman.
	 */
	private int queuedDirection = 0;

	/**
	 * Selects between the two frames of Pacman's current direction.
	 */
	private boolean pacmanFrameToggle = true;

	/**
	 * A cached representation of the location from which Pacman starts the level
	 * and from which he restarts when killed.
	 */
	private Point pacmanSpawnPoint = null;
	
	/**
	 * The location where eaten ghosts are sent back to.
	 */
	private Point ghostSpawnPoint = null;

	/**
	 * A collection of bonus entities.
	 */
	private final Hashtable bonusSprites = new Hashtable();

	//---------------------------------------------------------------------------------------------
	/**
	 * Load and scale all images and sounds.
	 */
	public final void loadResources() throws IOException
	{
		// Adjust for canvas size:
		int width  = world.getWidth();
		int height = world.getHeight();
		int side   = Math.min(width, height);
		
		// Divide the screen - in a landscape screen, display the panel on the right.
		// If that isn't possible, display it at the top.
		Dimension textSize = world.measureText("xxxxx");
		// The panel goes on the right if the width left over beside a square board fits five
		// characters. Otherwise it sits on top with two text lines plus 2 px, and the board
		// shrinks and is centred at the bottom.
		if(width - side >= textSize.width)
		{
			bounds = new Rect(0, 0, side, side);
			panelBounds = new Rect(side + 2, 0, width - side, height);
		}
		else
		{
			panelBounds = new Rect(0, 0, side, 2 * textSize.height + 2);
			side = Math.min(height - 2 * textSize.height - 2, side);
			bounds = new Rect((width - side) / 2, height - side, side, side);
		}

		// Now that we know the final size, we can compute the scale values:
		scaleX = bounds.getWidth()/444d;
		scaleY = bounds.getHeight()/396d;

		world.createAnimation("Pacman1.png", 1, 1);
		
		// Cache all of Pacman's animations:
		for(int i=0; i<pacmanFrameNames.length; i++)
		{
			String frame = pacmanFrameNames[i];
			// Dropping the six-letter "Pacman" prefix turns "Pacman17" into key 17.
			int id = Integer.parseInt(frame.substring(6));
			pacmanFrames.put(new Integer(id), world.createAnimation(frame + ".png", scaleX, scaleY));
		}

		// Pacman starts as a copy of animation 8:
		pacman = (AnimatedSprite)((AnimatedSprite)pacmanFrames.get(new Integer(8))).copy();
		pacman.addListener(this);
		pacman.delay = 2;
		
		fleeingSprite = world.createAnimation("Ghost_fleeing.png", scaleX, scaleY);

		for(int i=0; i<4; i++)
		{
			String ghostFile = "Ghost"+(i+1)+".png";
			Entity ghostNormal = world.createAnimation(ghostFile, scaleX, scaleY);
			
			// We use the property list to track ghost types:
			ghostNormal.registerProperty(ghostFile);

			AnimatedSprite ghostNow = (AnimatedSprite)ghostNormal.copy();
			ghostNow.delay = 2;
			ghostNow.addListener(this);
			// Maps each moving ghost to its template, so moveGhost can restore the normal image.
			ghostNormalSprites.put(ghostNow, ghostNormal);
			
			// Save all the current ghosts:
			ghosts.addElement(ghostNow);
		}
		
		foodSprite = world.createSprite("Food.png", scaleX, scaleY);
		foodSprite.registerProperty("food");
		
		// Loaded unscaled; its width times scaleX is one maze cell on screen.
		wallSample = world.createSprite("Wall1.png", 1, 1);
		double sampW = wallSample.getWidth()*scaleX;
		double sampH = wallSample.getHeight()*scaleY;
				
		// Walls are scaled up to whole pixels:
		double wallScaleX = scaleX * Math.ceil(sampW) / sampW;
		double wallScaleY = scaleY * Math.ceil(sampH) / sampH;
		
		for(int i=0; i<4; i++)
			wallSprites[i] = world.createSprite("Wall"+(i+1)+".png", wallScaleX, wallScaleY);
		
		vitaminSprite = world.createSprite("Vitamin.png", scaleX, scaleY);
		vitaminSprite.registerProperty("vitamin");
		
		// All bonuses have the same property:
		Entity bonus = world.createSprite("Cherry.png", scaleX, scaleY);
		bonus.registerProperty("bonus");
		bonusSprites.put(new Character('c'), bonus);

		bonus = world.createSprite("Orange.png", scaleX, scaleY);
		bonus.registerProperty("bonus");
		bonusSprites.put(new Character('a'), bonus);

		bonus = world.createSprite("Key.png", scaleX, scaleY);
		bonus.registerProperty("bonus");
		bonusSprites.put(new Character('b'), bonus);

		bonus = world.createSprite("Bell.png", scaleX, scaleY);
		bonus.registerProperty("bonus");
		bonusSprites.put(new Character('d'), bonus);

		bonus = world.createSprite("Strawberry.png", scaleX, scaleY);
		bonus.registerProperty("bonus");
		bonusSprites.put(new Character('e'), bonus);

		// Try to load level sounds:
		try
		{
			world.loadSound("Bonus");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("Dead");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("Food");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("Ghost");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("NextLvl");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("VitEnd");
		}
		catch(IOException e)
		{
		}

		try
		{
			world.loadSound("Vitamin");
		}
		catch(IOException e)
		{
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Add a sprite to the level and place it on a given cell in the maze.
	 */
	private void placeSprite(Entity sprite, double x, double y)
	{
		sprite.moveTo(bounds.getX() + (int)x, bounds.getY() + (int)y);
		sprite.setVisible(true);
		sprites.addElement(sprite);
	}

	/**
	 * Load the current level's maze from its resource file and place all
	 * sprites on it.
	 */
	private void loadLevel()
	{
		try
		{
			// Both grids are cleared because parsing writes only the cells it meets.
			for(int x=0; x<mazeChars[0].length; x++)
				for(int y=0; y<mazeChars.length; y++)
				{
					mazeChars[y][x] = '\0';
					mazeSprites[y][x] = null;
				}
			foodRemaining = 0;
			
			// Level files cycle through 1..9. Level 10 loads Level1 again.
			InputStream levelFile = getClass().getResourceAsStream("/res/Level"+((level - 1) % 9 + 1)+".properties");
			int x = 0;
			int y = 0;
			int ch = 0;
			Random rnd = new Random();
			mazeWallSprite = wallSprites[rnd.nextInt(4)];
			mazeWallSprite.setVisible(true);
			double sW = wallSample.getWidth()*scaleX;
			double sH = wallSample.getHeight()*scaleY;
			// The loop ends when read returns -1. Unlisted characters, such as '\r', advance
			// neither x nor y.
			while(ch >= 0)
				switch(ch = levelFile.read())
				{
					default: break;
					
					case ' ':
						mazeChars[y][x] = (char)ch;
						x++;
						break;

					case '\n':
						x = 0;
						y++;
						break;
						
					case 'p': // Pacman's start position.
						placeSprite(pacman, x*sW, y*sH);
						// Stored as a pixel offset from the board origin, not as a grid index.
						// Callers add bounds.getX()/getY().
						pacmanSpawnPoint = new Point((int)(x*sW), (int)(y*sH));
						x++;
						break;

					case 'g': // Ghosts' spawn point.
						ghostSpawnPoint = new Point((int)(x*sW), (int)(y*sH));
						mazeChars[y][x] = (char)ch;
						x++;
						break;
						
					case 'f':
						Entity food = (Entity)foodSprite.copy();
						placeSprite(food, x*sW, y*sH);
						mazeChars[y][x] = (char)ch;
						mazeSprites[y][x] = food;
						foodRemaining++;
						x++;
						break;

					case 'v':
						Entity vitamin = (Entity)vitaminSprite.copy();
						placeSprite(vitamin, x*sW, y*sH);
						mazeChars[y][x] = (char)ch;
						mazeSprites[y][x] = vitamin;
						x++;
						break;

					case 'c':
					case 'a':
					case 'b':
					case 'd':
						// The stored bonus entity itself is placed, not a copy.
						Entity bonus = (Entity)bonusSprites.get(new Character((char)ch));
						placeSprite(bonus, x*sW, y*sH);
						mazeChars[y][x] = (char)ch;
						mazeSprites[y][x] = bonus;
						x++;
						break;
						
					case '1':
					case '2':
					case '3':
					case '4':
						// Digits '1'..'4' select ghosts 0..3 in load order.
						Entity ghost = (Entity)ghosts.elementAt(ch - '1');
						placeSprite(ghost, x*sW, y*sH);
						x++;
						break;

					case '#':
						mazeChars[y][x] = (char)ch;
						x++;
						break;
				}
			levelFile.close();
			
			// Send the generated map to the renderer:
			((PacmanCanvas)world).renderMaze(mazeChars, mazeWallSprite, bounds, sW, sH);
		}
		catch(Exception e)
		{
			// Any failure here, including a missing level resource, stops the game. level - 1 is
			// the number of levels completed.
			stop();
			((PacmanCanvas)world).showTrial("This version of the game contains only "+(level - 1)+" level(s)!");
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Begin a new level.
	 */
	public final void startLevel()
	{
		sprites.removeAllElements();
		sprites.addElement(pacman);
		for(Enumeration e=ghosts.elements(); e.hasMoreElements(); )
			sprites.addElement(e.nextElement());
		
		loadLevel();
		
		for(Enumeration e=ghosts.elements(); e.hasMoreElements(); )
		{ // Ghosts get faster as you advance.
			AnimatedSprite ghost = (AnimatedSprite)e.nextElement();
			// Ghost speed is 0.0616 * (1 + 0.1 * level): 0.06776 on level 1.
			ghost.setSpeed(0.0616 + 0.00616 * level);
			ghost.setAngle(angleForDirection(chooseDirection(ghost)));
		}
		
		// The level counts as starting for 2 seconds.
		levelStarting = true;
		// The task runs once, 2000 ms later, on the timer's own thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public final void run()
			{
				// Ends the timer's thread once its only task has run.
				timer.cancel();
				levelStarting = false;
				world.repaintRegion(new Rect(world.getOffsetX(), world.getOffsetY(), world.getWidth(), world.getHeight()));
			}
		}, 2000);
		
		try
		{
			world.playSound("NextLvl", true);
		}
		catch(IOException e)
		{
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Jump to the next level.
	 */
	private void nextLevel()
	{
		// Pausing first cancels timers and halts sprites while the level is rebuilt.
		pause();
		level++;
		startLevel();
		resume();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Wrapper for the "start" method.
	 */
	public final void start()
	{
		// Before we fire up the game, reset all variables:
		level = 1;
		score = 0;
		lives = 3;
		
		// Force a repaint for the status bar.
		world.repaintRegion(panelBounds);
		
		startLevel();
		super.start();
		try
		{
			// Blocks the calling thread for the same 2 s that levelStarting is true, then lets
			// sprites move.
			Thread.sleep(2000);
		}
		catch(InterruptedException e)
		{
		}
		resume();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Wrapper for the "stop" method. Adds extra code to cleanly close the
	 * GameLoop.
	 */
	public final void stop()
	{
		super.stop();
		pause();

		world.repaintRegion(bounds);
		world.repaint();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Wrapper for the "pause" method. Adds extra code to stop all sprites
	 * and cancel all timers.
	 */
	public final void pause()
	{ // Kill all timer instances.
		if(null != vitaminTimer)
			vitaminTimer.cancel();
		if(null != vitaminEndTimer)
			vitaminEndTimer.cancel();
		// Pausing also ends the vitamin, so ghosts never stay fleeing across a pause or level
		// change.
		deactivateVitamin();
		
		// Stop everything that moves.
		pacman.setRunning(false);
		for(Enumeration e=ghosts.elements(); e.hasMoreElements(); )
			((AnimatedSprite)e.nextElement()).setRunning(false);
		
		super.pause();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Wrapper for the "resume" method. Adds extra code to restart all sprites.
	 */
	public final void resume()
	{
		super.resume();
		
		pacman.setRunning(true);
		// Assumes exactly four ghosts, as created in loadResources.
		for(int i=0; i<4; i++)
			((AnimatedSprite)ghosts.elementAt(i)).setRunning(true);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Return the cell in which a point is located.
	 * @param x the X coordinate of the point.
	 * @param y the Y coordinate of the point.
	 * @return a Point with the grid coordinates.
	 */
	private Point cellAt(double x, double y)
	{
		// The .49 px nudge is applied before the origin is subtracted, so it happens in screen
		// pixels, not cell units.
		double adjX = x + .49d;
		double adjY = y + .49d;

		// Determine which cell the point lies in:
		adjX -= bounds.getX();
		adjY -= bounds.getY();
		adjX /= wallSample.getWidth()*scaleX;
		adjY /= wallSample.getHeight()*scaleY;
		// Adding .49 and truncating rounds a position to the nearest cell. Example with 6 px
		// cells: offset 14 gives 14.49 / 6 + .49 = 2.905, so cell 2; offset 16 gives 3.238, so
		// cell 3.
		return new Point((int)(adjX + .49d), (int)(adjY + 0.49d));
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Convert directions to angles.
	 */
	private double angleForDirection(int dir)
	{
		if(1 == dir) return Math.PI/2d;
		if(2 == dir) return 3d*Math.PI/2d;
		if(4 == dir) return Math.PI;
		// Any unlisted value, including 0, gives angle 0 (right).
		return 0;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Convert angles to bit-masked directions.
	 */
	private int directionForAngle(double angle)
	{
		if(angle == (Math.PI/2d)) return 1;
		if(angle == (3d*Math.PI/2d)) return 2;
		if(angle == Math.PI) return 4;
		// Matches are exact. Any angle other than π/2, 3π/2 or π, including 0 and values at or
		// beyond 2π, maps to 8.
		return 8;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Find in which directions a given sprite can move. The directions are
	 * returned as bit-masked integers.
	 */
	private int openDirections(Entity sprite)
	{
		Point cell = (sprite instanceof AnimatedSprite)
			? cellAt(((AnimatedSprite)sprite).x, ((AnimatedSprite)sprite).y)
			: cellAt(sprite.getX(), sprite.getY());
		// 15 sets all four direction bits (1 up, 2 down, 4 left, 8 right). Each blocked side
		// clears its bit once, because of the break.
		int dirs = 15; // default

		// Sprite size in wall cells, rounded to nearest. wallSample is unscaled, so the sprite
		// width is unscaled first. Example: 2.6 cells gives edge 3.
		int edge = (int)(sprite.getWidth() / scaleX / wallSample.getWidth() + 0.49d);
		// Check for intermediate walls. We check one cell in advance, not two,
		// because technically the character hasn't entered the new cell yet.
		for(int x=0; x<edge; x++) // Top edge
			if(cell.y - 1 >= 0 && cell.y - 1 < mazeChars.length)
				if(cell.x + x >= 0 && cell.x + x < mazeChars[0].length)
					if(mazeChars[cell.y - 1][cell.x + x] == '#')
					{ // Don't check subsequent cells in the same row, they're irrelevant.
						dirs--;
						break;
					}

		// The bottom and right checks look at cell + edge, the first row or column past the
		// sprite's footprint.
		for(int x=0; x<edge; x++) // Bottom edge
			if(cell.y + edge >= 0 && cell.y + edge < mazeChars.length)
				if(cell.x + x >= 0 && cell.x + x < mazeChars[0].length)
					if(mazeChars[cell.y + edge][cell.x + x] == '#')
					{ // Don't check subsequent cells in the same row, they're irrelevant.
						dirs -= 2;
						break;
					}

		for(int y=0; y<edge; y++) // Left edge
			if(cell.x - 1 >= 0 && cell.x - 1 < mazeChars[0].length)
				if(cell.y + y >= 0 && cell.y + y < mazeChars.length)
					if(mazeChars[cell.y + y][cell.x - 1] == '#')
					{ // Don't check subsequent cells in the same column, they're irrelevant.
						dirs -= 4;
						break;
					}

		for(int y=0; y<edge; y++) // Right edge
			if(cell.x + edge >= 0 && cell.x + edge < mazeChars[0].length)
				if(cell.y + y >= 0 && cell.y + y < mazeChars.length)
					if(mazeChars[cell.y + y][cell.x + edge] == '#')
					{ // Don't check subsequent cells in the same column, they're irrelevant.
						dirs -= 8;
						break;
					}

		return dirs;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Utility method to count the set bits among the lowest four bits.
	 */
	private int countBits(int dir)
	{
		int count = 0;
		if((dir & 1) != 0) count++;
		if((dir & 2) != 0) count++;
		if((dir & 4) != 0) count++;
		if((dir & 8) != 0) count++;
		return count;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Obtain the direction leading towards Pacman, or away from him for a
	 * fleeing ghost.
	 */
	private int directionTowardPacman(AnimatedSprite ghost)
	{
		// Direction to Pacman:
		int dir = 0;
		int dx = ghost.getX() - pacman.getX();
		int dy = ghost.getY() - pacman.getY();
		// A tie goes to the vertical axis. A positive dx means the ghost is right of Pacman, so it
		// moves left (4).
		if(Math.abs(dx) > Math.abs(dy))
			if(dx > 0)
				dir = 4;
			else
				dir = 8;
		else
			if(dy > 0)
				dir = 1;
			else
				dir = 2;
		if(ghost.getProperties().containsKey("fleeing"))
			// Invert direction:
			dir = directionForAngle(angleForDirection(dir) + Math.PI);
			
		return dir;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Pick a direction for a ghost to move towards. The direction is randomly
	 * picked using a bit-mask which tells the game in which directions the
	 * sprite can move.
	 * <pre>
	 * Examples: - 1 = 0001 = up, 13 = 1101 = up, left or right
	 * </pre>
	 */
	public final int chooseDirection(AnimatedSprite ghost)
	{ // Up, down, left, right / N, S, W, E
		// Possible dirs is:
		int open = openDirections(ghost);

		// Direction to Pacman:
		Random rnd = new Random();
		int dir = 0;
		// The chance of steering toward Pacman is 10 + 5 * level percent: 15% on level 1, always
		// from level 18 on.
		if(rnd.nextInt(100) < (10 + 5 * level)) // Guide the ghost.
			if(0 != ((dir = directionTowardPacman(ghost)) & open))
				return dir;
		
		// If we're here, we take a random turn.
		int count = countBits(open);
		// Scales a 0..999 draw to an index 0..count-1. Example: count 3 and draw 999 give 2997 /
		// 1000 = 2.
		dir = rnd.nextInt(1000) * count / 1000;
		int[] dirs = new int[count];
		int index = 0;
		if((1 & open) != 0)
			dirs[index++] = 1;
		if((2 & open) != 0)
			dirs[index++] = 2;
		if((4 & open) != 0)
			dirs[index++] = 4;
		if((8 & open) != 0)
			dirs[index] = 8;
		return dirs[dir];
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Handle a direction chosen by the player.
	 */
	public final void onDirectionKey(int dir)
	{
		// Direction keys act only while state is 1.
		if(1 == state)
		{
			int open = openDirections(pacman);
			if(0 != (open & dir))
			{ // The way is open: turn now.
				pacman.setAngle(angleForDirection(dir));
				updatePacmanSpeed();
				pacman.setRunning(true);
			}
			else // Otherwise remember the turn for later.
				queuedDirection = dir;
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Adjust Pacman's speed, based on the current level.
	 */
	public final void updatePacmanSpeed()
	{
		// Pacman's speed is 0.056 * (1 + 0.1 * level), times 1.3 under a vitamin. Level 1 gives
		// 0.0616, or 0.08008 with the vitamin.
		pacman.setSpeed((0.055999999999999994 + 0.005600000000000001 * level) * (vitaminActive ? 1.3d :1d));
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Utility method to force a sprite into the gameboard area.
	 * @param sprite The sprite to check.
	 */
	public final void keepInBounds(Entity sprite)
	{
		// Leaving one side puts the sprite against the opposite side, one pixel inside.
		if(sprite.getX() < bounds.getX())
			sprite.setX(bounds.getX() + bounds.getWidth() - sprite.getWidth() - 1); // Move right
		else
			if(sprite.getX() + sprite.getWidth() >= bounds.getX() + bounds.getWidth())
				sprite.setX(bounds.getX());
		if(sprite.getY() < bounds.getY())
			sprite.setY(bounds.getY() + bounds.getHeight() - sprite.getHeight() - 1); // Move down
		else
			if(sprite.getY() + sprite.getHeight() >= bounds.getY() + bounds.getHeight())
				sprite.setY(bounds.getY());
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Called when a sprite is updated; moves Pacman and the ghosts.
	 */
	public final void onUpdate(Entity sprite)
	{
		super.onUpdate(sprite);
		if(sprite instanceof AnimatedSprite)
		{
			if(sprite == pacman)
				movePacman((AnimatedSprite)sprite);
			if(ghosts.contains(sprite))
				moveGhost((AnimatedSprite)sprite);
		}
	}

	/**
	 * Move Pacman: take a queued turn, stop at walls, animate him and let him
	 * eat what he touches.
	 */
	public final synchronized void movePacman(AnimatedSprite pac)
	{
		int open = openDirections(pac);

		// A queued turn is taken at the first update where it is open, then cleared.
		if(0 != (queuedDirection & open))
		{ // Now it's time to act on a queued direction.
			pac.setAngle(angleForDirection(queuedDirection));
			queuedDirection = 0;
		} // Ok, now let's move in the angle direction.
		int dir = directionForAngle(pac.angle);
		// Pacman halts at a wall until onDirectionKey sets the speed again.
		if(0 == (dir & open))
		{ // Stop on collision.
			pac.setSpeed(0);
			pac.setRunning(false);
		}

		// Toggle Pacman's frame every few updates:
		frameCounter++;
		// The frame swaps every 13 * scaleX updates, e.g. 20 updates at scaleX 1.5.
		if(frameCounter >= 13d * scaleX)
		{
			dir = 0 == dir ? 8 : dir;
			// Alternate between the two frames of each direction:
			dir += pacmanFrameToggle ? 16 : 0;
			pacman.setImageFrom((Entity)pacmanFrames.get(new Integer(dir)));
			pacmanFrameToggle = !pacmanFrameToggle;
			frameCounter = 0;
		}
		keepInBounds(pac);

		// Collect the items around Pacman:
		Point cell = cellAt(pac.x, pac.y);
		int edge = (int)(pac.getWidth() / scaleX / wallSample.getWidth() + 0.49d);
		Vector around = new Vector();
		// Scans the footprint plus a one-cell ring: (edge + 2)² cells, 25 for edge 3.
		for(int y=-1; y<edge+1; y++)
			for(int x=-1; x<edge+1; x++)
				if(cell.x + x >= 0 && cell.x + x < mazeChars[0].length)
					if(cell.y + y >= 0 && cell.y + y < mazeChars.length)
						if(mazeSprites[cell.y + y][cell.x + x] != null)
							around.addElement(mazeSprites[cell.y + y][cell.x + x]);
		// Collision tolerance is 1.5 * scaleX truncated, e.g. 0 at scaleX 0.5.
		int tolerance = (int)(1.5d * scaleX);
		for(Enumeration neighbors=around.elements(); neighbors.hasMoreElements(); )
		{
			Entity eaten = (Entity)neighbors.nextElement();
			if(eaten != pac && pac.isColliding(eaten, false, tolerance))
			{
				if(eaten.getProperties().containsKey("food"))
				{
					eaten.setVisible(false);
					sprites.removeElement(eaten);
					try
					{
						world.playSound("Food", true);
					}
					catch(IOException e)
					{
					}
					addScore(10 * level);
					world.repaintRegion(panelBounds);
					foodRemaining--;
					if(foodRemaining <= 0)
					{ // No more food... stop Pacman!
						pac.setSpeed(0);
						nextLevel();
					} // No break statement, we should check for all types of items.
				}
				if(eaten.getProperties().containsKey("vitamin"))
				{ // Hide it.
					eaten.setVisible(false);
					sprites.removeElement(eaten);
					try
					{
						world.playSound("Vitamin", true);
					}
					catch(IOException e)
					{
					}
					// Cancel any vitamins currently active.
					if(null != vitaminTimer)
						vitaminTimer.cancel();
					if(null != vitaminEndTimer)
						vitaminEndTimer.cancel();

					activateVitamin();
					// The warning sound fires at 8.5 s and the effect ends at 10 s. Both run on
					// their own timer threads.
					vitaminTimer = new Timer();
					vitaminTimer.schedule(new TimerTask()
					{
						public final void run()
						{ // 'VitEnd' plays at 8.5 seconds.
							try
							{
								world.playSound("VitEnd", true);
							}
							catch(IOException e)
							{
							}
						}
					}, 8500);
					vitaminEndTimer = new Timer();
					vitaminEndTimer.schedule(new TimerTask()
					{
						public final void run()
						{ // End the vitamin's effect.
							deactivateVitamin();
						}
					}, 10000);
				}
				if(eaten.getProperties().containsKey("bonus"))
				{
					eaten.setVisible(false);
					sprites.removeElement(eaten);
					try
					{
						world.playSound("Bonus", true);
					}
					catch(IOException e)
					{
					}
					// Indexed by level and capped at the last entry. Level 1 scores 100; level 15
					// and above score 5000.
					addScore(bonusScores[Math.min(level, bonusScores.length - 1)]);
					world.repaintRegion(panelBounds);
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Move ghosts in the maze.
	 */
	public final synchronized void moveGhost(AnimatedSprite ghost)
	{
		// While fleeing, a ghost swaps between normal and fleeing images on every update, tracked
		// by "flicker".
		if(ghost.getProperties().containsKey("fleeing"))
		{
			if(ghost.getProperties().containsKey("flicker"))
			{
				ghost.setImageFrom((Entity)ghostNormalSprites.get(ghost));
				ghost.removeProperty("flicker");
			}
			else
			{
				ghost.setImageFrom(fleeingSprite);
				ghost.registerProperty("flicker");
			}
		}
		else
			if(ghost.getProperties().containsKey("flicker"))
			{ // Revert to the normal animation.
				ghost.setImageFrom((Entity)ghostNormalSprites.get(ghost));
				ghost.removeProperty("flicker");
			}
		// Find all possible move directions:
		int open = openDirections(ghost);

		// Take non-forced (not dead-end) turns randomly and with a 30% chance.
		int count = countBits(open);
		Random rnd = new Random();
		// Free turns happen only at junctions (more than two open directions), 30% of the time.
		if(count > 2 && rnd.nextInt(100) < 30)
			ghost.setAngle(angleForDirection(chooseDirection(ghost)));

		keepInBounds(ghost);

		// If the current direction is blocked, force change of direction.
		int dir = directionForAngle(ghost.angle);
		if(0 == (dir & open))
			ghost.setAngle(angleForDirection(chooseDirection(ghost)));

		// Collision detection:
		if(ghost.isColliding(pacman, true, 0))
			if(ghost.getProperties().containsKey("fleeing"))
			{ // Send the ghost back to its home cell.
				// The spawn point is an offset from the board origin.
				ghost.moveTo(bounds.getX() + ghostSpawnPoint.x, bounds.getY() + ghostSpawnPoint.y);
				ghost.setAngle(angleForDirection(chooseDirection(ghost)));
				ghost.removeProperty("fleeing");
				try
				{
					world.playSound("Ghost", true);
				}
				catch(IOException e)
				{
				}
				// Indexed by level, not by a count of ghosts eaten. Level 7 and above score 800.
				addScore(ghostScores[Math.min(level, ghostScores.length - 1)]);
			}
			else
			{
				// Only Pacman is reset when caught; ghosts keep their places.
				pacman.moveTo(bounds.getX() + pacmanSpawnPoint.x, bounds.getY() + pacmanSpawnPoint.y);
				pacman.setSpeed(0);
				pacman.setRunning(false);
				try
				{
					world.playSound("Dead", true);
				}
				catch(IOException e)
				{
				}
				lives--;
				world.repaintRegion(panelBounds);
				if(lives <= 0)
					stop();
			}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Add points to the player's score, and add an extra life each time the
	 * total crosses a multiple of 5000.
	 * @param value Points to add to the score.
	 */
	public final void addScore(int value)
	{
		score += value;
		// An extra life is due when this addition crossed a multiple of 5000, i.e. when the new
		// remainder is smaller than the amount added. Example: 4990 + 20 = 5010, and 5010 % 5000 =
		// 10 < 20.
		if(score % 5000 < value) // Went over the 5000 barrier
		{ // Extra lives for good players... :-)
			lives++;
			try
			{
				world.playSound("Bonus", true);
			}
			catch(IOException e)
			{
			}
		}
		// Update the panel:
		world.repaintRegion(panelBounds);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Method called when Pacman picks up the vitamin.
	 */
	public final void activateVitamin()
	{
		vitaminActive = true;
		// Speed is only refreshed while Pacman is moving, so one stopped at a wall (speed 0) stays
		// stopped.
		if(pacman.speed > 0)
			updatePacmanSpeed();
		
		for(Enumeration e=ghosts.elements(); e.hasMoreElements(); )
		{
			AnimatedSprite ghost;
			// Ghosts already fleeing are not turned around again by a second vitamin.
			if(!(ghost = (AnimatedSprite)e.nextElement()).getProperties().containsKey("fleeing"))
			{ // Turn the ghost around and make it flee.
				ghost.setAngle(ghost.angle + Math.PI);
				ghost.registerProperty("fleeing");
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Method called when the vitamin wears off.
	 */
	public final void deactivateVitamin()
	{
		for(Enumeration e=ghosts.elements(); e.hasMoreElements(); )
		{
			AnimatedSprite ghost = (AnimatedSprite)e.nextElement();
			ghost.removeProperty("fleeing");
		}

		vitaminActive = false;

		if(pacman.speed > 0)
			updatePacmanSpeed();
	}
}
