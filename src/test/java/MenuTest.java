/*
 * Drives the title menu with key presses, polling GameScreen statics until each expected value
 * appears; state 4 is the menu, 7 the story page and 8 the sound page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Any key turns sound and the title music on; LEFT/RIGHT wrap; SELECT or SOFT2 chooses. */
public class MenuTest extends GameHost {
	@Test
	public void anyKeyOpensTheMenuWhoseItemsWrap() {
		press(DOWN);
		waitFor("main menu", () -> GameScreen.gameState == 4);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(1, GameScreen.musicState);
		assertEquals(Player.STARTED, game.player.getState());
		// From cursor 0, LEFT lands on 3, so the four items wrap in both directions.
		press(LEFT);
		waitFor("Exit, wrapped", () -> GameScreen.menuCursor == 3);
		press(RIGHT);
		waitFor("Start, wrapped", () -> GameScreen.menuCursor == 0);
		press(RIGHT);
		waitFor("Story", () -> GameScreen.menuCursor == 1);
		press(SELECT);
		waitFor("story page", () -> GameScreen.gameState == 7);
		press(SOFT1);
		waitFor("main menu", () -> GameScreen.gameState == 4);
		press(RIGHT);
		waitFor("Sound", () -> GameScreen.menuCursor == 2);
		// SOFT2 chooses the Sound item just as SELECT chose Story.
		press(SOFT2);
		waitFor("sound page", () -> GameScreen.gameState == 8);
	}
}
