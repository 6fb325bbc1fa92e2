/*
 * Steps each enemy's update method by hand with the loop paused and every random pick fixed at its
 * lowest. start loads a level and, for stage 1, clears stage 0 through nextStage, then forces
 * combat on. Each test places the hero and an enemy, calls that enemy's update method until an
 * action changes, and checks positions, actions, shots and the hero's health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Each enemy type's update method, stepped on the real levels with the loop paused. */
public class EnemyRulesTest extends GameHost {
	Boss hero;

	@Before
	public void pause() {
		pauseLoop();
		// With randomRange(a, n) always giving a, choices such as the flier's target repeat on
		// every run.
		fixRandom();
	}

	void start(int level, int stage) {
		load(level);
		// Stage 1 is reached only after stage 0's enemies are gone, which nextStage arranges.
		if (stage == 1)
			nextStage();
		hero = hero();
		GameScreen.combatActive = true;
	}

	@Test
	public void theWalkerStepsToTheHeroThenDiesIntoACorpseThatWaitsForTheAbsorb() {
		start(1, 0);
		Boss walker = actor(GameScreen.MACHINE1);
		hero.setPosition(100, 48);
		// The walker is at (150, 30) and the hero at (100, 48). One update moves it 1 px toward
		// the hero on each axis, to (149, 31), facing left.
		walker.setPosition(150, 30);
		walker.updateMachine(0);
		assertEquals(149, walker.posX);
		assertEquals(31, walker.posY);
		assertTrue(walker.mirrored);
		walker.health = 0;
		// Gives the death animation up to 20 updates to reach corpse action 5. The corpse also
		// sets dropPending for its item.
		for (int i = 0; i < 20 && walker.action != 5; i++)
			walker.updateMachine(0);
		assertEquals(5, walker.action);
		assertTrue(walker.dropPending);
		// While the hero is in action 9, absorbing, the corpse stays enabled. Once the hero is
		// back in action 0, one update removes it.
		hero.action = 9;
		for (int i = 0; i < 100; i++)
			walker.updateMachine(0);
		assertTrue("kept while the hero absorbs", walker.enabled);
		hero.action = 0;
		walker.updateMachine(0);
		assertFalse(walker.enabled);
	}

	@Test
	public void theFlierPicksATargetAndClosesInVerticallyFirst() {
		start(2, 0);
		Boss flier = actor(GameScreen.MACHINE2);
		hero.setPosition(60, 90);
		// The flier waits in action 0 until it picks a target. With the hero at (60, 90), its
		// first move in action 1 goes 2 px down and leaves x unchanged.
		while (flier.action == 0)
			flier.updateMachine(0);
		assertEquals(1, flier.action);
		int x = flier.posX, y = flier.posY;
		flier.updateMachine(0);
		assertEquals(y + 2, flier.posY);
		assertEquals(x, flier.posX);
	}

	@Test
	public void theShooterAlignsFiresAndItsShotHurtsTheHeroOrLeavesItsRange() {
		start(3, 0);
		Boss shooter = actor(GameScreen.MACHINE3);
		Boss shot = GameScreen.m_Machine3Fire;
		// With the hero on its row, the shooter moves in action 1 until it stops at x 180 or less
		// in action 2.
		hero.setPosition(100, shooter.posY);
		while (shooter.action == 1)
			shooter.updateShooter(0);
		assertEquals(2, shooter.action);
		assertTrue(shooter.posX <= 180);
		while (shooter.action == 2)
			shooter.updateShooter(0);
		assertTrue(shot.enabled);
		assertTrue(shot.mirrored);
		// The shot starts 12 px left of the shooter and moves left (mirrored). Its minX of 96 px
		// left of the shooter limits its range.
		assertEquals(shooter.posX - 12, shot.posX);
		assertEquals(shooter.posX - 96, shot.minX);
		while (shot.enabled)
			shot.updateFire(0);
		// The shot reaches the hero: 200 becomes 190, and the hero goes into action 4.
		assertEquals(190, hero.health);
		assertEquals(4, hero.action);

		// Fires a second shot with the hero moved to y 0, out of its path. Within 12 updates it
		// passes minX and is disabled, and health stays at 190.
		shot.enabled = true;
		shot.setPosition(shooter.posX - 12, shooter.posY - 22);
		hero.setPosition(100, 0);
		for (int i = 0; i < 12; i++)
			shot.updateFire(0);
		assertFalse("past its range", shot.enabled);
		assertEquals(190, hero.health);
	}

	@Test
	public void boss1DashesToItsTargetInEqualSteps() {
		start(2, 1);
		Boss boss = actor(GameScreen.BOSS1);
		hero.setPosition(300, 48);
		boss.setPosition(408, 48);
		// On the last frame of action 3, boss 1 switches to action 5, the dash.
		boss.action = 3;
		boss.frame = boss.frames[3].length - 1;
		boss.updateBoss1(0);
		assertEquals(5, boss.action);
		while (boss.action == 5)
			boss.updateBoss1(0);
		int steps = boss.frames[5].length - 1;
		// Each step moves (220 - 408) / steps with integer division toward zero, so the boss can
		// stop short of x 220. For example, 4 steps of -47 end at 220, and 5 steps of -37 end at
		// 223. When the dash ends, the boss is back in action 1.
		assertEquals(408 + steps * ((220 - 408) / steps), boss.posX);
		assertEquals(1, boss.action);
	}

	@Test
	public void boss1RetreatsAllTheWayToATargetLeftOfAndAboveIt() {
		start(2, 1);
		Boss boss = actor(GameScreen.BOSS1);
		int left = GameScreen.scrollMinX;
		hero.setPosition(left + 150, 48);
		boss.setPosition(left + 100, 48);
		boss.action = 2;
		// On the last frame of action 2, the boss switches to action 1. Within 100 updates it
		// retreats to within 5 px of scrollMinX and above y 5.
		boss.frame = boss.frames[2].length - 1;
		boss.updateBoss1(0);
		assertEquals(1, boss.action);
		for (int i = 0; i < 100 && boss.action == 1; i++)
			boss.updateBoss1(0);
		assertTrue(boss.posX + "," + boss.posY, boss.posX < left + 5 && boss.posY < 5);
	}

	@Test
	public void boss2DescendsDropsABombAndTheBombFallsThenBursts() {
		start(3, 1);
		Boss boss = actor(GameScreen.BOSS2);
		Boss bomb = GameScreen.m_Bomb;
		hero.setPosition(300, 90);
		// Boss 2 starts 80 px above the top. Action 0 brings it to x 250, action 1 lowers it to
		// within 20 px of the hero's y of 90, and action 2 drops the bomb 10 px right of it.
		assertEquals(-80, boss.posY);
		while (boss.action == 0)
			boss.updateBoss2(0);
		assertEquals(250, boss.posX);
		while (boss.action == 1)
			boss.updateBoss2(0);
		assertTrue(boss.posY >= 90 - 20);
		while (boss.action == 2)
			boss.updateBoss2(0);
		assertTrue(bomb.enabled);
		assertEquals(boss.posX + 10, bomb.posX);
		// The bomb in action 0 falls at least 30 px below the boss's y minus 5. With the hero
		// moved to y 0, its burst leaves health at 200.
		int ground = boss.posY - 5;
		hero.setPosition(100, 0);
		while (bomb.action == 0)
			bomb.updateSpit(0);
		assertTrue(bomb.posY >= ground + 30);
		while (bomb.enabled)
			bomb.updateSpit(0);
		assertEquals(200, hero.health);
	}

	@Test
	public void boss3HoversAboveTheHeroThenDivesAndStrikes() {
		start(4, 1);
		Boss boss = actor(GameScreen.BOSS3);
		// With the hero 28 px left of it at y 96, boss 3 reaches action 2 at the hero's x and 30
		// px above. The next update strikes for 15, so 200 becomes 185.
		hero.setPosition(boss.posX - 28, 96);
		while (boss.action != 2)
			boss.updateBoss3(0);
		assertEquals(hero.posX, boss.posX);
		assertEquals(96 - 30, boss.posY);
		boss.updateBoss3(0);
		assertEquals(185, hero.health);
	}

	@Test
	public void theFactorySendsOutARobotIntoTheFirstFreeSlot() {
		start(5, 0);
		Boss factory = actor(GameScreen.MACHINE_FACTORY1);
		// Six updates send a robot into slot 0 at the factory's x with dropPending set. The
		// factory returns to action 0, and slot 1 stays free.
		for (int i = 0; i < 6; i++)
			factory.updateFactory(0);
		Boss robot = GameScreen.m_Robots[0];
		assertTrue(robot.enabled && robot.dropPending);
		assertEquals(factory.posX, robot.posX);
		assertEquals(0, factory.action);
		assertFalse(GameScreen.m_Robots[1].enabled);
		for (Boss r : GameScreen.m_Robots)
			r.enabled = true;
		factory.action = 1;
		factory.frame = 0;
		for (int i = 0; i < 6; i++)
			factory.updateFactory(0);
		assertEquals("no free slot: the summon goes on", 1, factory.action);
	}
}
