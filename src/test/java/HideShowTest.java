/*
 * Hides the game by making a Form current on the MIDlet's display, and checks that the loop stops
 * and no player is held. A RIGHT press while hidden leaves menuCursor at 0. Showing the canvas
 * again restarts the loop and the music, and the next RIGHT moves the cursor to 1 without an exit
 * request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** When the host hides the game its music and loop stop; when shown they resume. */
public class HideShowTest extends GameHost {
	@Test
	public void hiddenGameStopsAndResumes() {
		toMenu();
		Display display = Display.getDisplay(GameMIDlet.instance);
		display.setCurrent(new Form("Incoming call"));
		waitFor("hidden", () -> !GameScreen.running);
		assertNull(game.player);
		// With the loop stopped, nothing reads this key, so the cursor does not move.
		press(RIGHT);
		assertEquals(0, GameScreen.menuCursor);
		display.setCurrent(game);
		waitFor("shown", () -> GameScreen.running);
		assertEquals(Player.STARTED, game.player.getState());
		press(RIGHT);
		waitFor("the loop runs again", () -> GameScreen.menuCursor == 1);
		assertFalse(GameScreen.exitRequested);
	}
}
