/*
 * Steps combat by hand with the game loop paused. Before each test, level 1 is loaded, the box is
 * taken out of play, combat is forced on and the hero is placed at (100, 48). Each test then calls
 * handleKeys, updateHero, updateMachine or updateStar directly. It checks health, action and the
 * shared Boss.ready flag, which a hit clears and the end of the hit sets again. Tests set
 * Boss.ready themselves before each further attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Collisions and damage between the hero and the enemies, stepped with the loop paused. */
public class CombatRulesTest extends GameHost {
	Boss hero, walker, box;

	@Before
	public void levelOne() {
		pauseLoop();
		load(1);
		hero = hero();
		walker = actor(GameScreen.MACHINE1);
		box = actor(GameScreen.BOX1);
		// With the box disabled, only the walker meets the hero.
		box.enabled = false;
		GameScreen.combatActive = true;
		Boss.ready = true;
		hero.setPosition(100, 48);
	}

	/**
	 * Fakes one SELECT press for a single handleKeys call: 32 is the bit that KeyRulesTest maps
	 * code 20 to. Clearing it afterwards keeps later calls from seeing the key.
	 */
	void attack() {
		GameScreen.keyPrevState = 32;
		hero.handleKeys();
		GameScreen.keyPrevState = 0;
	}

	@Test
	public void anAttackHitsAnEnemyInReachAheadOnlyOnceWhileItIsHit() {
		walker.setPosition(124, 48);
		attack();
		// The walker 24 px ahead on the hero's row is hit: action 3, and its 120 health drops by
		// 30 to 90.
		assertEquals(3, walker.action);
		assertEquals(90, walker.health);
		assertTrue(walker.attacking);
		Boss.ready = true;
		attack();
		// walker.attacking is still true from the first hit, so this second attack leaves its
		// health unchanged.
		assertEquals("a busy enemy is not hit again", 90, walker.health);
		walker.attacking = false;
		hero.mirrored = true;
		Boss.ready = true;
		attack();
		assertEquals("behind the hero", 90, walker.health);
		hero.mirrored = false;
		// 48 px lower puts the walker one row away from the hero.
		walker.setPosition(124, 48 + 48);
		Boss.ready = true;
		attack();
		assertEquals("another row", 90, walker.health);
	}

	@Test
	public void theBeamHitsEveryEnemyAheadInItsBandAtAnyDistance() {
		// The walker is 300 px away and 8 px above the hero's y of 48. Four updates in action 7
		// bring the beam to its hit.
		walker.setPosition(400, 40);
		hero.action = 7;
		hero.frame = 0;
		for (int i = 0; i < 4; i++)
			hero.updateHero();
		// The expected value comes from hero.damage, not a fixed number, taken from the walker's
		// 120.
		assertEquals(120 - hero.damage, walker.health);
		walker.setPosition(20, 40);
		// Clearing attacking lets the second beam count, since an enemy that is already hit is
		// skipped.
		walker.attacking = false;
		hero.action = 7;
		hero.frame = 0;
		for (int i = 0; i < 4; i++)
			hero.updateHero();
		assertEquals(120 - hero.damage, walker.health);
	}

	@Test
	public void anEnemyInReachHurtsTheHeroAndLocksItsInputUntilTheHitEnds() {
		walker.setPosition(124, 48);
		// Mirrored, the walker faces left toward the hero at x 100.
		walker.mirrored = true;
		walker.updateMachine(2);
		// The walker's strike takes 10: 200 becomes 190. The hero goes into action 4 with input
		// locked, so Boss.ready is false.
		assertEquals(190, hero.health);
		assertEquals(4, hero.action);
		assertFalse(Boss.ready);
		assertEquals(2, walker.action);
		// This readies the walker to strike again. While the hero stays in action 4 it takes no
		// further damage.
		walker.action = 1;
		walker.cooling = false;
		walker.updateMachine(2);
		assertEquals("the hero is still busy", 190, hero.health);
		// Steps until the hit animation ends; that returns the hero to action 0 and sets
		// Boss.ready again.
		while (hero.action == 4)
			hero.updateHero();
		assertEquals(0, hero.action);
		assertTrue(Boss.ready);
	}

	@Test
	public void aHeroHitAtZeroHealthDies() {
		// With health at 0, the end of the hit leads to action 5, the death. Stepping until the
		// hero is disabled moves gameState to 17.
		hero.health = 0;
		hero.action = 4;
		hero.frame = 0;
		while (hero.action == 4)
			hero.updateHero();
		assertEquals(5, hero.action);
		while (hero.enabled)
			hero.updateHero();
		assertEquals(17, GameScreen.gameState);
	}

	@Test
	public void absorbingGivesEnergyUpTo200AndHealingCosts4For2() {
		// Builds a corpse (health 0, action 5) 24 px ahead of the hero, with a 25 by 25 size.
		walker.health = 0;
		walker.action = 5;
		walker.width = 25;
		walker.height = 25;
		walker.setPosition(124, 48);
		hero.energy = 170;
		// 512 is key 3's bit. Absorbing adds 66 to 170, and the result is capped at 200.
		GameScreen.keyPrevState = 512;
		hero.handleKeys();
		assertEquals(9, hero.action);
		assertEquals(200, hero.energy);

		// With Boss.looping true, as while key 3 is held, one update in action 10 heals 2 for 4
		// energy: 197 becomes 199 and 8 becomes 4.
		hero.action = 10;
		hero.health = 197;
		hero.energy = 8;
		Boss.looping = true;
		hero.updateHero();
		assertEquals(199, hero.health);
		assertEquals(4, hero.energy);
		// Adding 2 to 199 would pass 200, so health stays and the hero returns to action 0.
		hero.updateHero();
		assertEquals("health never passes 200", 199, hero.health);
		assertEquals(0, hero.action);
		hero.action = 10;
		// Boss.looping false stands for key 3 being let go, so healing stops at once.
		Boss.looping = false;
		hero.health = 100;
		hero.updateHero();
		assertEquals("healing stops with the key", 100, hero.health);
	}

	@Test
	public void theStarHitsEveryEnemyOnScreen() {
		// With the camera at x 0, the walker at x 150 is on screen. Three star updates take it
		// from 120 to 100 health and put it in action 3.
		walker.setPosition(150, 48);
		GameScreen.cameraX = 0;
		GameScreen.m_HeroStar.enabled = true;
		GameScreen.m_HeroStar.action = 0;
		GameScreen.m_HeroStar.frame = 0;
		for (int i = 0; i < 3; i++)
			GameScreen.m_HeroStar.updateStar();
		assertEquals(100, walker.health);
		assertEquals(3, walker.action);
		// x 206 is expected to lie off the screen with the camera at 0. The star's remaining
		// updates leave the walker at 100.
		walker.setPosition(176 + 30, 48);
		while (GameScreen.m_HeroStar.enabled)
			GameScreen.m_HeroStar.updateStar();
		assertEquals("off screen", 100, walker.health);
		assertFalse(hero.attacking);
	}
}
