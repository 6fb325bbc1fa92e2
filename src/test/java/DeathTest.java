/*
 * Plays level 1 with the hero at 5 health, 24 px left of the walker on its row, and waits for the
 * walker's hit to bring health to 0 or below. It then follows the death in order: action 5, then
 * state 17 with the hero disabled, then the fail jingle playing, then the title menu (state 4). At
 * the menu, roles are cleared, the level is back to 1 and musicState is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** At zero health the death animation, the end image and fail jingle, then the title menu. */
public class DeathTest extends GameHost {
	@Test
	public void heroDiesAndTheGameReturnsToTheMenu() {
		play(1);
		Boss walker = actor(GameScreen.MACHINE1);
		hero().health = 5;
		hero().posY = walker.posY;
		hero().posX = walker.posX - 24;
		waitFor("hit", () -> hero().health <= 0);
		waitFor("death animation", () -> hero().action == 5);
		waitFor("end image", () -> GameScreen.gameState == 17);
		assertFalse(hero().enabled);
		// game.player is checked for null before getState, since the game can hold no player at
		// some moments.
		waitFor("fail jingle", () -> game.player != null && game.player.getState() == Player.STARTED);
		waitFor("title menu", () -> GameScreen.gameState == 4);
		assertNull(GameScreen.roles);
		assertEquals(1, game.currentLevel);
		assertEquals(1, GameScreen.musicState);
	}
}
