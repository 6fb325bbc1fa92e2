/*
 * Plays level 1 with the real loop. It covers the attack and the follow-up within the window, the
 * dash gated by energy, then attacks on the walker until one lands. Last, it pauses the loop and
 * paints the screen to check that the top-right HUD pixel follows the walker's action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SELECT attacks, again within 500 ms the follow-up; key 1 dashes with 100 energy; a hit
 * enemy is pushed back and loses health, and the HUD shows its portrait and health bar.
 */
public class FightingTest extends GameHost {
	@Test
	public void attackFollowUpDashAndHit() {
		play(1);
		pressFor(SELECT, "attack", () -> hero().action == 2);
		waitFor("attack ends", () -> hero().action == 0);
		pressFor(SELECT, "follow-up attack", () -> hero().action == 3);
		waitFor("attack ends", () -> hero().action == 0);
		// 600 ms passes the 500 ms follow-up window, so the next SELECT gives a plain attack
		// (action 2) again.
		sleep(600);
		pressFor(SELECT, "a plain attack once the window has closed", () -> hero().action == 2);
		waitFor("attack ends", () -> hero().action == 0);
		hero().energy = 90;
		// At 90 energy, key 1 does nothing. At 120, the dash costs 100, leaves 20 and carries the
		// hero more than 16 px right.
		press(KEY1);
		assertEquals("no dash below 100 energy", 90, hero().energy);
		hero().energy = 120;
		int x = hero().posX;
		pressFor(KEY1, "dash", () -> hero().action == 6);
		assertEquals(20, hero().energy);
		waitFor("dash ends", () -> hero().action == 0);
		assertTrue(hero().posX > x + 16);

		Boss walker = actor(GameScreen.MACHINE1);
		hero().posY = walker.posY;
		hero().posX = walker.posX - 20;
		waitFor("combat", () -> GameScreen.combatActive);
		int wx = walker.posX;
		// Attacks until the first hit lands: 120 becomes 90, and the walker is pushed right, away
		// from the hero on its left.
		while (walker.health == 120) {
			waitFor("hero free", () -> Boss.ready);
			press(SELECT);
		}
		assertEquals(90, walker.health);
		assertTrue(walker.posX > wx);
		// With the loop paused, the forced walker.action stays put while screen() paints. The same
		// pixel then differs between action 3 and action 1.
		pauseLoop();
		walker.action = 3;
		assertEquals(0xE0A080, pixel(screen(), GameScreen.screenWidth - 5, 5));
		walker.action = 1;
		assertEquals(0x87CEEB, pixel(screen(), GameScreen.screenWidth - 5, 5));
	}
}
