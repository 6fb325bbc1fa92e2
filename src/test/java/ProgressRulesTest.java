/*
 * Exercises the level save rules by setting GameScreen state fields directly and stepping the
 * paused loop, reading the saved level from the first byte of the first record. Each test gets its
 * own record store name from a static counter, so a store left by an earlier test never seeds the
 * next one. State 15 is the curtain, and its nextState decides what follows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The level and save rules: a new store is seeded, only a higher level is saved, level 5 ends it. */
public class ProgressRulesTest extends GameHost {
	static int stores = 0;

	@Before
	public void newStore() {
		pauseLoop();
		GameScreen.recordStoreName = "Morgan" + ++stores;
	}

	static RecordStore store() throws Exception {
		return RecordStore.openRecordStore(GameScreen.recordStoreName, true);
	}

	static int saved() throws Exception {
		return store().getRecord(1)[0];
	}

	/**
	 * Steps the loop until state 15 ends. With after 16, a cleared level leads to state 5 and the
	 * next level, but level 5 leads to state 18 and resets the level to 1.
	 */
	static void curtain(int level, int after) {
		game.currentLevel = (byte) level;
		GameScreen.gameState = 15;
		GameScreen.nextState = after;
		while (GameScreen.gameState == 15)
			step(1);
	}

	@Test
	public void aNewStoreIsSeededWithTheCurrentLevel() throws Exception {
		game.currentLevel = 2;
		GameScreen.gameState = 4;
		GameScreen.menuCursor = 0;
		GameScreen.keyState = 32;
		step(1);
		assertEquals(11, GameScreen.gameState);
		assertEquals(2, game.maxLevel);
		assertEquals(2, saved());
	}

	@Test
	public void aClearedLevelSavesTheNextOnlyWhenItIsHigher() throws Exception {
		store().addRecord(new byte[] { 3 }, 0, 1);
		curtain(1, 16);
		assertEquals(5, GameScreen.gameState);
		assertEquals(2, game.currentLevel);
		assertEquals(3, saved());
		curtain(3, 16);
		assertEquals(4, saved());
	}

	@Test
	public void afterLevelFiveTheCreditsRollAndNothingIsSaved() throws Exception {
		store().addRecord(new byte[] { 5 }, 0, 1);
		curtain(5, 16);
		assertEquals(18, GameScreen.gameState);
		assertEquals(1, game.currentLevel);
		assertEquals(5, saved());
	}

	@Test
	public void afterDeathTheLevelIsResetAndTheTitleMenuReturns() {
		load(3);
		GameScreen.gameState = 17;
		while (GameScreen.gameState == 17)
			step(1);
		assertEquals(15, GameScreen.gameState);
		curtain(game.currentLevel, GameScreen.nextState);
		assertEquals(4, GameScreen.gameState);
		assertEquals(1, game.currentLevel);
		assertEquals(null, GameScreen.roles);
	}
}
