package unnamed;

/**
 * Implemented by PacmanCanvas; it adds nothing beyond GameView.
 */
public interface GameHost extends GameView {

	// no additional declarations

}
