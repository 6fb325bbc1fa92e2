/*
 * Plays level 1 with the handset keys. The hero stands 20 px left of the walker on its row, and
 * the walker's health is cut to 1. The hero attacks until the walker lies as a corpse, absorbs it
 * with key 3, then heals while key 3 is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key 3 beside a defeated enemy absorbs it for energy; holding key 3 heals 2 for 4 energy. */
public class AbsorbHealTest extends GameHost {
	@Test
	public void absorbThenHeal() {
		play(1);
		Boss walker = actor(GameScreen.MACHINE1);
		// One hit then ends the walker, so the attack loop below runs only briefly.
		walker.health = 1;
		hero().posY = walker.posY;
		hero().posX = walker.posX - 20;
		waitFor("combat", () -> GameScreen.combatActive);
		while (walker.health > 0) {
			waitFor("hero free", () -> Boss.ready);
			press(SELECT);
		}
		waitFor("corpse", () -> walker.action == 5);
		waitFor("hero free", () -> Boss.ready && hero().action == 0);
		// Turns the hero toward the corpse: mirrored when the corpse lies to its left.
		hero().mirrored = walker.posX < hero().posX;
		hero().energy = 0;
		pressFor(KEY3, "absorb", () -> hero().action == 9);
		// From 0 energy one absorb gives 200 / 3, which is 66 in integer division.
		assertEquals(200 / 3, hero().energy);
		waitFor("the absorbed corpse goes", () -> !walker.enabled);

		hero().health = 100;
		hero().energy = 100;
		hold(KEY3, 1200);
		int healed = hero().health - 100;
		assertTrue(healed > 0);
		// Each point healed costs 2 energy, so for example 10 healed over 1200 ms leaves 100 - 20
		// = 80 energy.
		assertEquals(100 - 2 * healed, hero().energy);
	}
}
