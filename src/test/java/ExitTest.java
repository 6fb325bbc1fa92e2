/*
 * From the main menu, LEFT then SELECT ends the game. The test waits for the game thread to end
 * and checks that no player is held. MicroEmulator must then leave the MIDlet, so the game is no
 * longer the current displayable.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit stops the music and ends the MIDlet. */
public class ExitTest extends GameHost {
	@Test
	public void exitEndsTheMidlet() {
		toMenu();
		press(LEFT);
		press(SELECT);
		waitFor("game thread ends", () -> !GameScreen.gameThread.isAlive());
		assertNull(game.player);
		waitFor("the host leaves the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
		assertNotSame(game, display().getCurrent());
	}
}
