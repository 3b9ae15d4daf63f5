package be.welmebex.callgirl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * CallGirl game MIDlet.
 */
public class CGMIDlet extends MIDlet {
	private Display display = null;

	public static CGMIDlet instance = null;

	public CGMIDlet() {
		// The static reference lets other classes reach this MIDlet, for example to call exitApp
		// or showDisplayable.
		instance = this;
	}
	
	/**
	 * Starts the application and shows the game canvas.
	 * @throws MIDletStateChangeException 
	 */
	public void startApp() throws MIDletStateChangeException {
		if (display == null) {
			display = Display.getDisplay(this);
		}

		// startApp runs again after each resume, so the display is fetched only once and the
		// canvas is re-shown every time.
		showDisplayable(CallCanvas.getInstance().startGame());
	}
	
	/**
	 * Notifies the game canvas to pause itself.
	 */
	public void pauseApp() {
		// The canvas is paused only while it is the visible screen.
		if(CallCanvas.getInstance().isShown()) {
			CallCanvas.getInstance().pause();
		}
	}
	
	/**
	 * Shuts down the game canvas, ignoring any error.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {		
		try {
			CallCanvas.getInstance().shutdown();
		} catch (Throwable t) {

		}
	}

	/**
	 * Exits the application.
	 */
	public void exitApp() {
		try {
			display.setCurrent(null);
			// Destroy is run before notifyDestroyed, because the platform does not call destroyApp
			// after notifyDestroyed.
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {	
		}
	}
	
	/**
	 * Shows the given Displayable on the MIDlet's display.
	 * @param screen - The Displayable screen to show
	 */
	public void showDisplayable (Displayable screen) {
    	// Requires startApp to have run first, since display stays null until then.
    	display.setCurrent (screen);
	}

	public void setScreen(Displayable displayable) {
		// display stays null until startApp, so calling this earlier throws NullPointerException.
		display.setCurrent(displayable);
	}
}
