/*
 * Opens the story page and scrolls it one line per key, with storyOffset running from 0 down to 5
 * - subtitleCount. The first wrapped line must begin like story string 20, and leaving the page
 * resets the offset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wrapped story scrolls with UP/DOWN within its bounds; SOFT1 goes back. */
public class StoryTest extends GameHost {
	@Test
	public void storyScrollsWithinItsBounds() {
		toMenu();
		press(RIGHT);
		press(SELECT);
		waitFor("story page", () -> GameScreen.gameState == 7);
		assertTrue(GameScreen.strings[20].length() > 0
				&& ((String) game.textLines.elementAt(0)).startsWith(GameScreen.strings[20].substring(0, 5)));
		// With 12 subtitle lines the lowest offset would be 5 - 12 = -7; UP at 0 and DOWN at the
		// lowest offset leave the offset unchanged.
		int lowest = 5 - GameScreen.subtitleCount;
		assertTrue("the story needs more lines than the page", lowest < 0);
		press(UP);
		assertEquals(0, GameScreen.storyOffset);
		for (int i = 0; i > lowest; i--) {
			final int next = i - 1;
			press(DOWN);
			waitFor("scroll to " + next, () -> GameScreen.storyOffset == next);
		}
		press(DOWN);
		assertEquals(lowest, GameScreen.storyOffset);
		press(UP);
		waitFor("scroll back", () -> GameScreen.storyOffset == lowest + 1);
		press(SOFT1);
		waitFor("main menu", () -> GameScreen.gameState == 4);
		assertEquals(0, GameScreen.storyOffset);
	}
}
