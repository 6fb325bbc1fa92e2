/*
 * Plays level one live. The hero is placed just past the trigger point to start combat, and the
 * walker is disabled to clear the stage. The test then waits through the transition and scroll
 * state 12 back to play state 10. The new stage ends 20 tiles in, with its trigger halfway between
 * 10 and 20 tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When a stage's enemies are gone the view scrolls on to the next stage and its enemies. */
public class StagesTest extends GameHost {
	@Test
	public void clearedStageScrollsOnToTheNext() {
		play(1);
		hero().posY = 24;
		hero().posX = GameScreen.scrollTriggerX + 4;
		waitFor("combat", () -> GameScreen.combatActive);
		actor(GameScreen.MACHINE1).enabled = false;
		waitFor("transition", () -> game.stageTransition);
		assertEquals(1, GameScreen.stageIndex);
		waitFor("scroll", () -> GameScreen.gameState == 12);
		waitFor("play", () -> GameScreen.gameState == 10);
		assertEquals(20 * GameScreen.TILE_SIZE, GameScreen.scrollMaxX);
		assertEquals((10 + 20) * GameScreen.TILE_SIZE / 2, GameScreen.scrollTriggerX);
		assertTrue(actor(GameScreen.MACHINE2) != null && actor(GameScreen.MACHINE1) != null);
		assertEquals(GameScreen.HERO, GameScreen.roles[0].type);
		assertFalse("the new stage's enemies wait for its trigger point", GameScreen.combatActive);
		hold(RIGHT, 2500);
		assertTrue(hero().posX > 10 * GameScreen.TILE_SIZE);
	}
}
