/*
 * Loads level 1 with the loop paused and random picks fixed low, then sets the hero 32 px left of
 * the box on its row. walkRight makes one walk step through updateHero, so each test sees whether
 * the box blocks the hero or is collected. The tests cover boxes in actions 0 and 1, opening by
 * attack, the items in actions 2 to 5, and the drops that updateGame adds for a defeated machine
 * or robot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Item boxes: which block, what each item gives, and the drops of defeated machines and robots. */
public class ItemRulesTest extends GameHost {
	Boss hero, box;

	@Before
	public void levelOne() {
		pauseLoop();
		fixRandom();
		load(1);
		hero = hero();
		box = actor(GameScreen.BOX1);
		// A blocked hero stays at exactly box.posX - 32, which the tests compare against.
		hero.setPosition(box.posX - 32, box.posY);
	}

	/** One walk step of the hero to the right. */
	void walkRight() {
		hero.action = 1;
		hero.frame = 0;
		hero.mirrored = false;
		hero.movingVertically = false;
		hero.updateHero();
	}

	@Test
	public void closedAndOpeningBoxesBlockAndAnAttackOpensThem() {
		// A closed box (action 0) and an opening one (action 1) both stop the step.
		for (int action = 0; action <= 1; action++) {
			box.action = action;
			walkRight();
			assertEquals(box.posX - 32, hero.posX);
		}
		box.action = 0;
		// SELECT's bit with Boss.ready set makes handleKeys attack. This puts the box in action 1,
		// and its own updates then bring it to action 2, an item.
		GameScreen.keyPrevState = 32;
		Boss.ready = true;
		hero.handleKeys();
		assertEquals(1, box.action);
		while (box.action == 1)
			box.updateBox(0);
		assertEquals(2, box.action);
	}

	@Test
	public void eachItemHasItsEffectAndIsCollectedOnce() {
		// Each row is {box action, health before, health after}. Action 2 gives 70 and action 3
		// gives 30, both capped at 200: 180 + 70 gives 200. Collecting disables the box and resets
		// its action to 0.
		int[][] health = { { 2, 100, 170 }, { 2, 180, 200 }, { 3, 100, 130 }, { 3, 190, 200 } };
		for (int[] h : health) {
			box.enabled = true;
			box.action = h[0];
			hero.setPosition(box.posX - 32, box.posY);
			hero.health = h[1];
			walkRight();
			assertEquals(h[2], hero.health);
			assertFalse(box.enabled);
			assertEquals(0, box.action);
		}
		box.enabled = true;
		// Item 4 starts the beam (action 7). Item 5 starts the star call (action 8) with reach 20,
		// and when that ends the star is enabled at the screen's centre x.
		box.action = 4;
		hero.setPosition(box.posX - 32, box.posY);
		walkRight();
		assertEquals("the beam", 7, hero.action);
		box.enabled = true;
		box.action = 5;
		hero.setPosition(box.posX - 32, box.posY);
		walkRight();
		assertEquals("the star call", 8, hero.action);
		assertEquals(20, hero.reach);
		while (hero.action == 8)
			hero.updateHero();
		assertTrue(GameScreen.m_HeroStar.enabled);
		assertEquals(GameScreen.cameraX + GameScreen.screenWidth / 2, GameScreen.m_HeroStar.posX);
	}

	@Test
	public void aDefeatedMachineDropsAnItemOnce() {
		Boss walker = actor(GameScreen.MACHINE1);
		// A machine corpse with dropPending makes one updateGame step append a box to roles. The
		// box sits 20 px left of the machine, already opened (action 2), and the flag is cleared.
		// A second step adds nothing.
		walker.action = 5;
		walker.dropPending = true;
		int before = GameScreen.roles.length;
		step(1);
		assertEquals(before + 1, GameScreen.roles.length);
		Boss drop = GameScreen.roles[before];
		assertEquals(GameScreen.BOX1, drop.type);
		assertEquals(walker.posX - 20, drop.posX);
		assertEquals(2, drop.action);
		assertFalse(walker.dropPending);
		step(1);
		assertEquals(before + 1, GameScreen.roles.length);
	}

	@Test
	public void aDefeatedRobotMayDropAnItemThatTheHeroCollects() {
		load(5);
		hero = hero();
		Boss robot = GameScreen.m_Robots[0];
		robot.setPosition(100, 48);
		robot.health = 0;
		robot.dropPending = true;
		// nextInt giving 1 makes the robot drop an item. The item lands in m_Boxes[0] as action 3,
		// which heals 30: 100 becomes 130.
		GameScreen.random = new java.util.Random() {
			public int nextInt() {
				return 1;
			}
		};
		step(1);
		LoopingSprite item = GameScreen.m_Boxes[0];
		assertNotNull(item);
		assertEquals(3, item.action);
		assertFalse(robot.dropPending);
		hero.health = 100;
		hero.setPosition(item.posX - 32, item.posY);
		walkRight();
		assertEquals(130, hero.health);
		assertFalse(item.enabled);
	}
}
