/*
 * Creates the GameScreen once at construction, shows it when the app starts and clears the display
 * on destroy; exit runs that cleanup before telling the platform to terminate.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public GameScreen	game;
	private Display	display;
	
	/**
	 * Set by the constructor, so it refers to the most recently constructed MIDlet.
	 */
	public static GameMIDlet instance;
	
	public GameMIDlet() {
		instance = this;
		game = new GameScreen();
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		display.setCurrent(game);
		System.out.println("start free meomery=" + Runtime.getRuntime().freeMemory());
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	public final void exit() {
		destroyApp(true);
		// The platform does not call destroyApp after notifyDestroyed, so the cleanup has to run
		// first.
		notifyDestroyed();
	}
}
