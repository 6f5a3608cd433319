package de.peldatec.jmepacman;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.PacmanCanvas;

/**
 * MIDlet to play the MEPacman game.
 **/

public class MEPacmanMIDlet extends MIDlet implements CommandListener {
    /**
     * the initial screen of the game
     */
    private PacmanCanvas canvas = null;

    /**
     * Tell the MIDlet to change into mode "pause".
     */
	public void pauseApp() {
	    // nothing to do
    }
	
    /**
     * Tell the MIDlet to stop the execution of the game.
     */
	public void destroyApp(boolean unconditional) {
	    // nothing to do
    }
	
	/**
	 * Create the game canvas and show it.
	 */
	public void startApp() {
        // startApp may run again after a pause; each call builds a fresh canvas and replaces the
        // previous one.
        final Display display = Display.getDisplay(this);
        
        try {
            this.canvas = new PacmanCanvas( display );
            this.canvas.setCommandListener( this );
            
            // set the canvas to display now
            display.setCurrent(this.canvas);
        } catch (final IOException error) {
            // startApp cannot throw IOException, so a failed resource load is rethrown unchecked
            // with only its message kept.
            throw new RuntimeException("Could not initialize game!" +
                "The error message was:\n" + error.getMessage());
        }
    }

    /**
     * The canvas's command listener is this MIDlet. Exit is handled here and every other command
     * is passed on to the canvas.
     */
    public void commandAction( final Command command, final Displayable displayable) {
        if (command == this.canvas.exitCommand) {
            // stop the game and exit the MIDlet
            destroyApp(false);
            notifyDestroyed();
        } else {
            this.canvas.commandAction( command, displayable);
        }
    }

}
