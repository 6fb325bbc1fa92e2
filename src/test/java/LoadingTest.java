import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/**
 * Loading runs to 100%; level 1 shows its title card until SOFT1, the curtain opens on the
 * opening dialog (two lines a page), then play; level 2 goes straight to the curtain.
 */
public class LoadingTest extends GameHost {
	@Test
	public void loadingTitleCardCurtainDialogThenPlay() {
		toMenu();
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		press(SELECT);
		int[] progress = { 0 };
		waitFor("title card", () -> {
			progress[0] = Math.max(progress[0], GameScreen.progressValue);
			return GameScreen.gameState == 14;
		});
		assertTrue(progress[0] >= 60);
		assertNotNull(GameScreen.m_HeroStar);
		assertEquals(GameScreen.HERO, hero().type);
		sleep(500);
		assertEquals("the title card waits for the left soft key", 14, GameScreen.gameState);
		press(SOFT1);
		assertTrue(statesUntil("dialog", 13).contains(15));
		// Types 2..8 show a head at the bottom right; 9 has none, so only the black strips show.
		byte[] types = this.<byte[][][]>field("dialogTypes")[0][0];
		byte type = types[0];
		int x = GameScreen.screenWidth - 5, y = GameScreen.screenHeight - 12;
		types[0] = 8;
		assertTrue(pixel(screen(), x, y) != 0);
		types[0] = 9;
		assertEquals(0, pixel(screen(), x, y));
		types[0] = type;
		// A page is two lines of as many characters as the font fits. The second line is made
		// longer than a page at this font's width, so that the dialog pages whatever the font.
		int page = GameScreen.charsPerLine * 2;
		String[] lines = this.<String[][][]>field("dialogTexts")[0][0];
		String longer = lines[1];
		while (longer.length() <= page)
			longer += " " + lines[1];
		lines[1] = longer;
		boolean paged = false;
		while (GameScreen.gameState == 13) {
			int line = GameScreen.dialogLine, start = GameScreen.charStart, rest = lines[line].length() - start;
			assertEquals(Math.min(page, rest), GameScreen.charCount);
			press(SELECT);
			if (rest > page) {
				waitFor("next page", () -> GameScreen.charStart == start + page);
				assertEquals(line, GameScreen.dialogLine);
				paged = true;
			} else {
				waitFor("next line", () -> GameScreen.dialogLine != line || GameScreen.gameState != 13);
				assertEquals(0, GameScreen.charStart);
			}
		}
		assertTrue(paged);
		waitFor("play", () -> GameScreen.gameState == 10);

		press(SOFT2);
		waitFor("pause", () -> GameScreen.gameState == 9);
		press(UP);
		press(SELECT);
		waitFor("main menu", () -> GameScreen.gameState == 4);
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		game.currentLevel = 2;
		press(SELECT);
		List<Integer> seen = statesUntil("level 2 dialog", 13);
		assertTrue(seen.toString(), seen.contains(15) && !seen.contains(14));
	}

	/** One of the game's private fields, as the game holds it. */
	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
