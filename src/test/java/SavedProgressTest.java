/*
 * Seeds the default store with level 3 before the menu reads it, then checks that the level select
 * cycles through levels 1 to 3. UP from level 1 wraps to 3, and DOWN from 3 wraps back to 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The level select offers every level reached before, as the record store holds it. */
public class SavedProgressTest extends GameHost {
	@Test
	public void levelSelectOffersTheLevelsReached() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Morgan", true);
		rs.addRecord(new byte[] { 3 }, 0, 1);
		rs.closeRecordStore();
		toMenu();
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		assertEquals(3, game.maxLevel);
		press(UP);
		waitFor("wraps to level 3", () -> game.currentLevel == 3);
		press(UP);
		waitFor("level 2", () -> game.currentLevel == 2);
		press(DOWN);
		press(DOWN);
		waitFor("wraps to level 1", () -> game.currentLevel == 1);
	}
}
