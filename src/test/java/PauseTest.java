/*
 * Walks the pause menu that SOFT2 opens during play (state 9) through its pages and back, then
 * quits from it during a stage transition and checks that a fresh level starts clean. Visits to a
 * page return to state 9, and resuming gives state 10, the play state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key opens the pause menu: Resume, Story, Sound, Quit (also between stages). */
public class PauseTest extends GameHost {
	@Test
	public void pauseMenuResumesShowsPagesAndQuits() {
		play(1);
		press(SOFT2);
		waitFor("pause", () -> GameScreen.gameState == 9);
		assertTrue(GameScreen.gamePaused);
		press(UP);
		waitFor("Quit, wrapped", () -> GameScreen.menuCursor == 3);
		press(DOWN);
		waitFor("Resume, wrapped", () -> GameScreen.menuCursor == 0);
		// This DOWN moves the cursor to Story before SELECT opens it; the later DOWN and SOFT2
		// likewise open Sound.
		press(DOWN);
		press(SELECT);
		waitFor("story", () -> GameScreen.gameState == 7);
		press(SOFT1);
		waitFor("back to pause", () -> GameScreen.gameState == 9);
		press(DOWN);
		press(SOFT2);
		waitFor("sound", () -> GameScreen.gameState == 8);
		press(SOFT1);
		waitFor("back to pause", () -> GameScreen.gameState == 9);
		// The cursor is set directly to Resume instead of pressing keys back to it.
		GameScreen.menuCursor = 0;
		press(SELECT);
		waitFor("resumed", () -> GameScreen.gameState == 10);
		int x = hero().posX;
		hold(RIGHT, 400);
		assertTrue(hero().posX > x);
		// Quit while the view waits to move on to the next stage: the next level still plays.
		disableEnemies();
		waitFor("stage transition", () -> game.stageTransition);
		press(SOFT2);
		waitFor("pause", () -> GameScreen.gameState == 9);
		press(UP);
		press(SELECT);
		waitFor("title menu", () -> GameScreen.gameState == 4);
		assertNull(GameScreen.roles);
		// Quitting clears the roles, resets the stage index and restores the title music.
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(1, GameScreen.musicState);
		startLevel(1);
		Boss walker = actor(GameScreen.MACHINE1);
		int walkerX = walker.posX;
		hero().posX = walker.posX - 40;
		sleep(2000);
		assertEquals("no closing dialog", 10, GameScreen.gameState);
		assertTrue(walker.enabled && walker.posX != walkerX);
	}
}
