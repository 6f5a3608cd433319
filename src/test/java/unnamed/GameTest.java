/*
 * Plays the game through the MIDlet that Emulator shares across tests. Before each test, newGame
 * hands over the stored Start command, waits for the level start to end, and holds every ghost
 * still. Each test then presses keys, moves sprites or sets game fields, and checks score, lives,
 * level, commands or the screen. Private fields and methods of the game are reached through
 * Emulator's reflection helpers. Because every test shares one game, each relies on newGame to
 * bring back level 1, 3 lives and score 0 through Start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.game;
import static unnamed.Emulator.get;
import static unnamed.Emulator.labels;
import static unnamed.Emulator.pause;
import static unnamed.Emulator.set;
import static unnamed.Emulator.waitFor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 11, played through the Start command and the keys. */
public class GameTest {
    /**
     * Looked up once on the title screen, where Start is offered. During play the canvas offers
     * only Pause and Exit, so newGame hands over this kept command instead of finding it by label.
     */
    private static Command start;
    private AnimatedSprite pacman;
    private Vector ghosts;

    @BeforeClass
    public static void startMidlet() {
        Emulator.start();
        start = Emulator.find(canvas, "Start");
    }

    /** Starts a new game and holds the ghosts still, so that none wanders into Pacman. */
    @Before
    public void newGame() {
        pacman = (AnimatedSprite) get("pacman");
        ghosts = (Vector) get("ghosts");
        selectStart();
        // The ghosts are held only after the level start has set them running, so that its end
        // does not set them going again.
        waitUntilRunning();
        for (int i = 0; i < ghosts.size(); i++) {
            ghost(i).setRunning(false);
        }
    }

    /** Brings the game before to a stand, as a game is when Start is offered, and selects Start. */
    private void selectStart() {
        game.pause();
        pacman.setSpeed(0);
        // Handed over on the event thread even though the running canvas does not offer Start.
        Emulator.select(start, canvas);
    }

    /** The last ghost set running marks the end of the 2 s of a level start. */
    private void waitUntilRunning() {
        waitFor(() -> ghost(3).running);
    }

    private AnimatedSprite ghost(final int index) {
        return (AnimatedSprite) ghosts.elementAt(index);
    }

    private int foodRemaining() {
        return ((Integer) get("foodRemaining")).intValue();
    }

    /**
     * Maps a game action to this device's key code, so the canvas receives what a real key for
     * that action would send.
     */
    private static void press(final int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Puts a ghost that is held still onto Pacman, as if it had run into him. */
    private void ghostMeetsPacman(final AnimatedSprite ghost) {
        // The tests read the outcome right after this call, so they rely on the meeting being
        // handled within moveTo.
        ghost.moveTo(pacman.getX(), pacman.getY());
    }

    @Test
    public void startShowsLevelOneAndMovesTheGhosts() {
        // The level start begun by newGame must end first, or the wait below for levelStarting
        // would pass at once.
        waitFor(() -> !game.levelStarting);
        // the command returns at once, leaving the emulator's event thread free to paint "Level 1"
        final long time = System.currentTimeMillis();
        selectStart();
        assertTrue(System.currentTimeMillis() - time < 1000);
        waitFor(() -> game.levelStarting);
        assertEquals("Maze", canvas.backgroundKey);
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        waitUntilRunning();
        // Once the ghosts run, the canvas offers only these two commands.
        assertEquals(new HashSet(Arrays.asList("Pause", "Exit")), new HashSet(labels(canvas)));

        // the 176 x 176 screen is not landscape: the two-line panel stands above the board
        assertEquals(0, game.panelBounds.getX());
        assertTrue(game.bounds.getY() >= game.panelBounds.getHeight());

        // the maze of Level1.properties: a wall in the corner cell, an open corridor beside it
        final int[] pixel = new int[1];
        canvas.backgroundImage.getRGB(pixel, 0, 1, game.bounds.getX(), game.bounds.getY(), 1, 1);
        // The low byte of the ARGB value is blue; above 0x80 marks the wall. On failure, the hex
        // string shows the pixel.
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFF) > 0x80);
        canvas.backgroundImage.getRGB(pixel, 0, 1, game.bounds.getX() + 5, game.bounds.getY() + 5, 1, 1);
        // Masking off the alpha byte leaves 0 only for black.
        assertEquals(0, pixel[0] & 0xFFFFFF);

        final AnimatedSprite ghost = ghost(0);
        final double x = ghost.x;
        final double y = ghost.y;
        // Unlike newGame, this restart does not hold the ghosts, so ghost 0 moves on its own.
        waitFor(() -> ghost.x != x || ghost.y != y);
        waitFor(() -> !game.levelStarting);
    }

    @Test
    public void steeringKeepsATurnTowardAWallUntilTheWayOpens() {
        final int startY = pacman.getY();
        // At Pacman's start, walls lie above and below, so UP cannot be taken yet and he stays put
        // at speed 0.
        press(Canvas.UP);
        pause(300);
        assertEquals(startY, pacman.getY());
        assertEquals(0, pacman.speed, 0);

        // A keypad key, sent as its character code, sets him moving along the corridor. The kept
        // UP turn is taken where a corridor opens above, and he runs on until a wall stops him.
        canvas.keyPressed('4');
        waitFor(() -> pacman.getY() < startY);
        waitFor(() -> 0 == pacman.speed);
        assertFalse(pacman.running);
    }

    @Test
    public void eatingFoodScoresTenPerLevel() {
        final int food = foodRemaining();
        // The first cell to the right holds food, so the first rise in score is one food: 10
        // points at level 1.
        press(Canvas.RIGHT);
        waitFor(() -> game.score > 0);
        assertEquals(food - 1, foodRemaining());
        assertEquals(10, game.score);
    }

    @Test
    public void vitaminMakesGhostsFleeAndAFleeingGhostGoesHome() {
        // A vitamin lies to the left of the start, and eating it marks every ghost with the
        // fleeing property.
        press(Canvas.LEFT);
        waitFor(() -> ghost(0).getProperties().containsKey("fleeing"));
        for (int i = 0; i < ghosts.size(); i++) {
            assertTrue(ghost(i).getProperties().containsKey("fleeing"));
        }
        press(Canvas.RIGHT);
        // While the vitamin lasts, Pacman moves at 1.3 times 0.0616, that is 0.08008.
        assertEquals(0.0616 * 1.3, pacman.speed, 1e-9);

        // a fleeing ghost flickers between its fleeing and its normal image
        final AnimatedSprite ghost = ghost(0);
        final Image fleeing = ((BaseSprite) get("fleeingSprite")).image;
        // Each one-pixel step flips the image, so two steps show both images.
        ghost.moveTo(ghost.getX() + 1, ghost.getY());
        assertSame(fleeing, ghost.image);
        ghost.moveTo(ghost.getX() + 1, ghost.getY());
        assertFalse(fleeing == ghost.image);

        final int score = game.score;
        ghostMeetsPacman(ghost);
        // Catching a fleeing ghost scores 200 and sends it to the spawn point, which is kept
        // relative to the board's corner.
        assertEquals(200, game.score - score);
        final Point home = (Point) get("ghostSpawnPoint");
        assertEquals(game.bounds.getX() + home.x, ghost.getX());
        assertEquals(game.bounds.getY() + home.y, ghost.getY());
        assertFalse(ghost.getProperties().containsKey("fleeing"));

        // ten seconds after the vitamin all ghosts are back to normal
        waitFor(() -> !ghost(1).getProperties().containsKey("fleeing"));
        // Ghost 1 was never caught, so its fleeing mark ends only with the vitamin's timer, which
        // also clears vitaminActive.
        assertFalse(((Boolean) get("vitaminActive")).booleanValue());
    }

    @Test
    public void bonusScoresByLevel() {
        final int food = foodRemaining();
        // The bonus sprites are keyed by their maze character.
        final Entity cherry = (Entity) ((Hashtable) get("bonusSprites")).get(new Character('c'));
        press(Canvas.RIGHT);
        // The cherry lies to the right of the start and is hidden once eaten. If 5 foods have gone
        // by then, the score must reach 10 * 5 + 100 = 150. This is a wait and not an assert,
        // since Pacman keeps eating meanwhile.
        waitFor(() -> !cherry.isVisible());
        // the score follows the cherry's hiding, and Pacman goes on eating
        waitFor(() -> 10 * (food - foodRemaining()) + 100 == game.score);
    }

    @Test
    public void crossingFiveThousandGivesAnExtraLife() {
        // Ten points short of 5000, so the first food eaten crosses it.
        game.score = 4990;
        press(Canvas.RIGHT);
        waitFor(() -> game.score >= 5000);
        // The 3 lives of the new game plus the extra one.
        assertEquals(4, game.lives);
    }

    @Test
    public void caughtPacmanLosesALifeAndStandsAtHisStart() {
        final int startX = pacman.getX();
        final int startY = pacman.getY();
        press(Canvas.RIGHT);
        // More than three pixels away, so a reset to the start can be told apart from standing
        // still.
        waitFor(() -> pacman.getX() > startX + 3);

        // A ghost that is not fleeing costs a life and puts Pacman back at his start, standing
        // still.
        ghostMeetsPacman(ghost(1));
        assertEquals(2, game.lives);
        assertEquals(startX, pacman.getX());
        assertEquals(startY, pacman.getY());
        assertEquals(0, pacman.speed, 0);
        assertFalse(pacman.running);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndStartBeginsAgain() {
        game.lives = 1;
        // With one life left, this catch ends the game: lives reach 0 and every sprite is hidden.
        ghostMeetsPacman(ghost(2));
        assertEquals(0, game.lives);
        for (int i = 0; i < game.sprites.size(); i++) {
            assertFalse(((Entity) game.sprites.elementAt(i)).isVisible());
        }
        // Start comes back some time after the game ends, hence the wait; Pause goes away with it.
        waitFor(() -> labels(canvas).contains("Start"));
        assertFalse(labels(canvas).contains("Pause"));

        // Here Start is found by label, since the ended game offers it. It brings back 3 lives and
        // score 0.
        command("Start");
        waitUntilRunning();
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertTrue(pacman.isVisible());
        assertEquals(new HashSet(Arrays.asList("Pause", "Exit")), new HashSet(labels(canvas)));
    }

    @Test
    public void eatingTheLastFoodLoadsLevelTwo() {
        set("foodRemaining", new Integer(1));
        // With foodRemaining set to 1, the next food eaten clears the level.
        press(Canvas.RIGHT);
        waitFor(() -> 2 == game.level);
        waitUntilRunning();
        // levelStarting is still true when ghost 3 runs, so the level start ends after that.
        assertTrue(game.levelStarting);
        // Ghost speed grows by 0.00616 per level: at level 2 it is 0.0616 + 0.01232 = 0.07392.
        assertEquals(0.0616 + 0.00616 * 2, ghost(3).speed, 1e-9);
        for (int i = 0; i < ghosts.size(); i++) {
            // Level 2 set the ghosts running, so they are held again, as in newGame.
            ghost(i).setRunning(false);
        }

        final int score = game.score;
        press(Canvas.RIGHT);
        waitFor(() -> game.score > score);
        // Food at level 2 scores 20, ten per level.
        assertEquals(20, game.score - score);
    }

    @Test
    public void finishingTheLastLevelShowsTheTrialFormAndBackReturns() {
        // Level 2 is the last, so clearing it shows the trial form instead of loading a next
        // level.
        game.level = 2;
        set("foodRemaining", new Integer(1));
        press(Canvas.RIGHT);
        waitFor(() -> current() instanceof Form);
        assertEquals("Trial", current().getTitle());
        assertEquals("This version of the game contains only 2 level(s)!", ((StringItem) ((Form) current()).get(0)).getText());

        command("Back");
        // Back returns to the same canvas object.
        waitFor(() -> current() == canvas);
    }

    @Test
    public void pauseStopsEverythingAndResumeGoesOn() {
        command("Pause");
        // The state reads 2 while paused and 1 after Resume.
        assertEquals(2, game.state);
        // The pause menu offers the title screen's commands, with Resume in place of Start.
        assertEquals(new HashSet(Arrays.asList("Resume", "Help", "About", "Sound Off", "Exit")), new HashSet(labels(canvas)));
        final int startX = pacman.getX();
        press(Canvas.LEFT);
        pause(300);
        // Keys are ignored while paused: 300 ms later Pacman has not moved.
        assertEquals(startX, pacman.getX());

        command("Resume");
        assertEquals(1, game.state);
        assertEquals(new HashSet(Arrays.asList("Pause", "Exit")), new HashSet(labels(canvas)));
        press(Canvas.LEFT);
        waitFor(() -> pacman.getX() < startX);
    }

    /** Moves Pacman to the top-left cell of a node of the maze, the nodes lying four cells apart. */
    private void pacmanToNode(final int column, final int row) {
        // Column 4c + 1 of 74 and row 4r + 1 of 66, scaled to the board. Node (5, 13) is column 21
        // and row 53; on a board 148 wide at x 0, column 21 gives x = (int) (21 * 148 / 74.0) =
        // 42.
        pacman.moveTo(game.bounds.getX() + (int) ((4 * column + 1) * game.bounds.getWidth() / 74.0),
            game.bounds.getY() + (int) ((4 * row + 1) * game.bounds.getHeight() / 66.0));
    }

    @Test
    public void openDirectionsFollowTheWallsAndGhostsTakeOnlyOpenOnes() {
        // at the start, walls above and below: left and right only
        assertEquals(4 | 8, Emulator.call("openDirections", Entity.class, pacman));
        // a corridor leads up from the fifth node of the row
        pacmanToNode(5, 13);
        // By these cases, bit 1 is up, 2 down, 4 left and 8 right.
        assertEquals(1 | 4 | 8, Emulator.call("openDirections", Entity.class, pacman));
        // in the bottom left corner, walls to the left and below
        pacmanToNode(0, 15);
        assertEquals(1 | 8, Emulator.call("openDirections", Entity.class, pacman));
        // the tunnel's end at the board's edge is open to the left
        pacmanToNode(0, 7);
        // At the tunnel's end, all four bits are set.
        assertEquals(1 | 2 | 4 | 8, Emulator.call("openDirections", Entity.class, pacman));

        final AnimatedSprite ghost = ghost(0);
        final int open = Emulator.call("openDirections", Entity.class, ghost);
        // Fifty draws check that each chosen direction is a single open bit. The ghost is held
        // still, so its open set stays the same.
        for (int i = 0; i < 50; i++) {
            final int direction = Emulator.call("chooseDirection", AnimatedSprite.class, ghost);
            assertEquals(1, Integer.bitCount(direction));
            assertTrue(0 != (direction & open));
        }
    }

    @Test
    public void leavingTheBoardWrapsToTheOtherSide() {
        final Rect board = game.bounds;
        final int y = pacman.getY();
        // One pixel off the left edge wraps to one pixel short of the last full position on the
        // right. For a board at x 0 that is 148 wide and a sprite 8 wide, x -1 becomes 139, and x
        // 140 wraps to 0.
        pacman.moveTo(board.getX() - 1, y);
        assertEquals(board.getX() + board.getWidth() - pacman.getWidth() - 1, pacman.getX());
        pacman.moveTo(board.getX() + board.getWidth() - pacman.getWidth(), y);
        assertEquals(board.getX(), pacman.getX());

        final int x = pacman.getX();
        // The same rule holds for the top and bottom edges.
        pacman.moveTo(x, board.getY() - 1);
        assertEquals(board.getY() + board.getHeight() - pacman.getHeight() - 1, pacman.getY());
        pacman.moveTo(x, board.getY() + board.getHeight() - pacman.getHeight());
        assertEquals(board.getY(), pacman.getY());
    }

    @Test
    public void anExtraLifeComesWithEachMultipleOfFiveThousandCrossed() {
        // {4990, 20} crosses 5000 to reach 5010. {5010, 10} stays between multiples. {0, 5000}
        // lands exactly on 5000, which counts. {14990, 10} reaches 15000.
        final int[][] cases = {
            // score before, points added, lives gained
            {4990, 20, 1}, {5010, 10, 0}, {9990, 10, 1}, {0, 5000, 1}, {4000, 900, 0}, {14990, 10, 1},
        };
        for (int i = 0; i < cases.length; i++) {
            game.score = cases[i][0];
            final int lives = game.lives;
            game.addScore(cases[i][1]);
            assertEquals(cases[i][0] + cases[i][1], game.score);
            assertEquals("case " + i, lives + cases[i][2], game.lives);
        }
    }

    @Test
    public void levelFileIsParsedCellByCell() throws Exception {
        // Both arrays are indexed [row][column].
        final char[][] maze = (char[][]) get("mazeChars");
        final Entity[][] items = (Entity[][]) get("mazeSprites");
        final BufferedReader file = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/res/Level1.properties")));
        int food = 0;
        int row = 0;
        // Each line of the file is one maze row and each character one cell. Cell (c, r) lies c /
        // 74 of the way across the board's width and r / 66 of the way down its height.
        for (String line = file.readLine(); null != line; line = file.readLine(), row++) {
            for (int column = 0; column < line.length(); column++) {
                final char character = line.charAt(column);
                final int x = game.bounds.getX() + (int) (column * game.bounds.getWidth() / 74.0);
                final int y = game.bounds.getY() + (int) (row * game.bounds.getHeight() / 66.0);
                // 'p' marks Pacman and a digit d marks the ghost at index d - 1. Each stands at
                // its cell, and that cell holds '\0' in the maze.
                if ('p' == character || Character.isDigit(character)) {
                    final Entity sprite = 'p' == character ? pacman : ghost(character - '1');
                    // a ghost may have taken its first step before it was held
                    assertEquals(character + " x", x, sprite.getX(), 1);
                    assertEquals(character + " y", y, sprite.getY(), 1);
                    assertEquals('\0', maze[row][column]);
                } else {
                    assertEquals("cell " + column + "," + row, character, maze[row][column]);
                }
                // Each of f, v, c, a, b and d has a visible sprite at its cell that is also in the
                // game's sprite list; any other cell has none.
                if ("fvcabd".indexOf(character) >= 0) {
                    assertTrue(items[row][column].isVisible());
                    assertEquals(x, items[row][column].getX());
                    assertTrue(game.sprites.contains(items[row][column]));
                } else {
                    assertEquals(null, items[row][column]);
                }
                food += 'f' == character ? 1 : 0;
            }
        }
        // The file has 66 rows, and the food count matches its 'f' cells.
        assertEquals(66, row);
        assertEquals(food, foodRemaining());
    }
}
