package unnamed;

import java.util.Vector;

public final class RectangleMerger {
	
	/**
	 * Adds a rectangle to be repainted to the view's list of rectangles.
	 * Intersecting rectangles are merged into one. If there are more than one
	 * rectangles and their number multiplied by the number of sprites exceeds 50,
	 * the whole view is used instead.
	 *
	 * @param	gameView	the view to repaint
	 * @param	unPainted	the rectangle to add
	 */
	public static final void merge(final GameView gameView, final Rect unPainted) {
		// The new rectangle reaches the callback as the first element of this vector.
		final Vector drawClips = new Vector();
		
		drawClips.addElement(unPainted);

		gameView.getLock().runLocked(
			new Callback() {
				public final void process(Object data, final Vector arguments) {
					// This holds the rects which are merged together
					final Vector rects = (Vector)data;
					boolean runDone = false;
					
					// Add the new one
					rects.addElement(arguments.elementAt(0));

					// Each union is appended last, so the scan restarts and tests it against the
					// rest until nothing intersects the last rectangle.
					while (!runDone) {
						runDone = true;
						
						for (int fillIndex = 0; fillIndex < rects.size(); fillIndex++) {
							final Rect loopRect1 = (Rect)rects.elementAt(fillIndex);
							
							if (fillIndex != rects.size() - 1) {
								final Rect loopRect2 = (Rect)rects.elementAt(rects.size()-1);
								
								// merge the last rectangle with an intersecting one
								if (loopRect1.intersects(loopRect2)) {
									final Rect unionRect = loopRect1.union(loopRect2);
									
									// find rectangles to delete
									rects.removeElement(loopRect1);
									rects.removeElement(rects.elementAt(rects.size()-1));
									
									// replace deleted rectangles by merged rectangle
									rects.addElement(unionRect);
									runDone = false;
									break;
								}
							}
						}
					}

					// with many rectangles and sprites repaint the whole view instead
					if (rects.size() > 1 && (rects.size() * gameView.getScene().sprites.size()) > 50) {
						// For example, 3 rects and 20 sprites give 60 > 50, so one view-sized rect
						// replaces them. A single rect is never replaced.
						rects.removeAllElements();
						rects.addElement(new Rect(gameView.getOffsetX(),gameView.getOffsetY(),gameView.getWidth(),gameView.getHeight()));
					}
				}
			}, 
			drawClips
		);
	}
	
}
