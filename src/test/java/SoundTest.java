/*
 * Opens the sound page from the third menu item and toggles it. Off at cursor 1 disables sound and
 * drops the player, and On at cursor 0 restarts the title music at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** LEFT/RIGHT choose On/Off and apply at once; SOFT1 goes back. */
public class SoundTest extends GameHost {
	@Test
	public void onAndOffApplyAtOnce() {
		toMenu();
		press(RIGHT);
		press(RIGHT);
		press(SELECT);
		waitFor("sound page", () -> GameScreen.gameState == 8);
		press(RIGHT);
		waitFor("Off", () -> GameScreen.soundCursor == 1);
		assertFalse(GameScreen.soundEnabled);
		assertNull(game.player);
		// A second RIGHT stays on Off, so the two choices do not wrap.
		press(RIGHT);
		assertEquals(1, GameScreen.soundCursor);
		press(LEFT);
		waitFor("On", () -> GameScreen.soundCursor == 0);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(1, GameScreen.musicState);
		assertEquals(Player.STARTED, game.player.getState());
		press(SOFT1);
		waitFor("main menu", () -> GameScreen.gameState == 4);
	}
}
