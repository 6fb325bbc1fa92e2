/*
 * Opens level select from the menu on a new store. maxLevel is 1 and record 1 of the game's record
 * store holds 1, so DOWN cannot go past level 1. SOFT1 returns to the menu. SELECT then goes to
 * loading (state 5) with no player held, then to level 1's title card with the hero in roles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level select offers the levels reached, from a store seeded with level 1; SELECT loads. */
public class LevelSelectTest extends GameHost {
	@Test
	public void newStoreOffersLevelOneAndSelectLoadsIt() throws Exception {
		toMenu();
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		assertEquals(1, game.maxLevel);
		assertEquals(1, RecordStore.openRecordStore("Morgan", false).getRecord(1)[0]);
		// Only level 1 has been reached, so DOWN leaves currentLevel at 1.
		press(DOWN);
		assertEquals(1, game.currentLevel);
		press(SOFT1);
		waitFor("main menu", () -> GameScreen.gameState == 4);
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		press(SELECT);
		waitFor("loading", () -> GameScreen.gameState == 5);
		assertNull(game.player);
		waitFor("level 1 title card", () -> GameScreen.gameState == 14);
		assertEquals(GameScreen.HERO, hero().type);
	}
}
