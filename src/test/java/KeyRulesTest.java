/*
 * Calls the canvas's key methods directly with the loop paused. The checks cover which keyState
 * bit each handset code sets and clears, when Boss.looping and keyHold are set or cleared, and how
 * updateKeys works out keyPressedNow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Key state: each handset code sets and clears its own bit; a bit counts as pressed once. */
public class KeyRulesTest extends GameHost {
	@Before
	public void pause() {
		pauseLoop();
	}

	@Test
	public void eachCodeSetsAndClearsItsOwnBitWhateverItsSign() {
		// Each pair is {code, bit}, and both signs are tried, so -20 and 20 both give 32. A press
		// on an empty state must set just its bit, and a release on 0xFFFF must clear only that
		// bit.
		int[][] bits = { { 1, 4 }, { 50, 4 }, { 2, 1 }, { 52, 1 }, { 5, 2 }, { 54, 2 }, { 6, 8 }, { 56, 8 },
				{ 20, 32 }, { 53, 32 }, { 21, 2048 }, { 22, 8192 }, { 48, 256 }, { 49, 16 }, { 51, 512 },
				{ 57, 4096 } };
		for (int[] b : bits)
			for (int code : new int[] { b[0], -b[0] }) {
				GameScreen.keyState = 0;
				game.keyPressed(code);
				assertEquals("code " + code, b[1], GameScreen.keyState);
				GameScreen.keyState = 0xFFFF;
				game.keyReleased(code);
				assertEquals("code " + code, 0xFFFF & ~b[1], GameScreen.keyState);
			}
		GameScreen.keyState = 0;
		// Codes -3 and -4 set no bit at all.
		game.keyPressed(-3);
		game.keyPressed(-4);
		assertEquals("the default device's LEFT and RIGHT codes are not the game's", 0, GameScreen.keyState);
	}

	@Test
	public void arrowsAndKeyThreeKeepTheLoopingAnimationsWhileHeld() {
		// Arrows and key 3 set Boss.looping while held. Releasing key 3 also zeroes keyHold.
		// SELECT does not set looping.
		game.keyPressed(RIGHT);
		assertTrue(Boss.looping);
		game.keyReleased(RIGHT);
		assertFalse(Boss.looping);
		game.keyPressed(KEY3);
		GameScreen.keyHold = 4;
		game.keyReleased(KEY3);
		assertEquals(0, GameScreen.keyHold);
		assertFalse(Boss.looping);
		game.keyPressed(SELECT);
		assertFalse(Boss.looping);
	}

	@Test
	public void aHeldKeyCountsAsPressedOnlyOnItsFirstFrame() {
		// keyPressedNow holds the bits new since the last call: 4 gives 4, then 6 gives only 2 (6
		// without 4), then 6 again gives 0.
		game.updateKeys(4);
		assertEquals(4, GameScreen.keyPressedNow);
		game.updateKeys(6);
		assertEquals(2, GameScreen.keyPressedNow);
		game.updateKeys(6);
		assertEquals(0, GameScreen.keyPressedNow);
		GameScreen.keyState = 6;
		// clearKeys zeroes keyState, keyPrevState and keyPressedNow together.
		GameScreen.clearKeys();
		assertEquals(0, GameScreen.keyState | GameScreen.keyPrevState | GameScreen.keyPressedNow);
	}
}
