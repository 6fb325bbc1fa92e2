/*
 * Tests stage clearing, scroll bounds and the camera by loading a level with the loop paused,
 * setting hero positions or enemy flags directly and stepping, then reading GameScreen statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage clearing, the scroll bounds and the camera, stepped with the loop paused. */
public class StageRulesTest extends GameHost {
	@Before
	public void levelOne() {
		pauseLoop();
		load(1);
	}

	@Test
	public void aStageIsClearOnlyWhenNoEnemyRobotOrStarRemains() {
		// Level one starts with its walker enabled. The star also holds the stage open, boxes
		// never do, and clearing advances stageIndex and starts the transition.
		assertFalse(game.checkStageCleared());
		actor(GameScreen.MACHINE1).enabled = false;
		GameScreen.m_HeroStar.enabled = true;
		assertFalse(game.checkStageCleared());
		GameScreen.m_HeroStar.enabled = false;
		assertTrue("boxes never hold a stage open", game.checkStageCleared());
		assertEquals(1, GameScreen.stageIndex);
		assertTrue(game.stageTransition);

		load(5);
		actor(GameScreen.MACHINE_FACTORY1).enabled = false;
		GameScreen.m_Robots[3].enabled = true;
		assertFalse(game.checkStageCleared());
	}

	@Test
	public void theLastStageClearedOpensTheClosingDialog() {
		nextStage();
		assertEquals(1, GameScreen.stageIndex);
		disableEnemies();
		step(1);
		assertEquals(0, GameScreen.stageIndex);
		for (int i = 0; i < 40 && GameScreen.gameState == 10; i++)
			step(1);
		assertEquals(13, GameScreen.gameState);
		assertEquals(1, GameScreen.dialogSet);
		assertEquals(16, GameScreen.returnState);
	}

	@Test
	public void theHeroStaysInsideTheStageAndTheCameraFollowsWithinIt() {
		Boss hero = hero();
		// Each row is start x, start y, then expected x, y and camera x. At x 150 the camera is
		// 150 - 88, centring the hero; at x 300 the hero stops at 216 while the camera stops at
		// 240 - 176.
		int[][] cases = { { -10, -5, 0, 0, 0 }, { 150, 200, 150, 96, 150 - 88 }, { 300, 40, 216, 40, 240 - 176 } };
		for (int[] c : cases) {
			hero.setPosition(c[0], c[1]);
			step(1);
			assertEquals(c[2], hero.posX);
			assertEquals(c[3], hero.posY);
			assertEquals(c[4], GameScreen.cameraX);
		}
	}

	@Test
	public void theNextStageScrollsInThenHoldsTheHeroPastThePreviousEdge() {
		nextStage();
		Boss hero = hero();
		assertEquals(480, GameScreen.scrollMaxX);
		GameScreen.gameState = 12;
		GameScreen.scrollMaxX = 240;
		hero.setPosition(200, 48);
		// Three steps widen scrollMaxX from 240 to 276; one more step ends scroll state 12,
		// returning to play with 480.
		step(3);
		assertEquals(276, GameScreen.scrollMaxX);
		step(1);
		assertEquals(10, GameScreen.gameState);
		assertEquals(480, GameScreen.scrollMaxX);
		hero.setPosition(320, 48);
		step(1);
		assertEquals(0, GameScreen.scrollMinX);
		hero.setPosition(240 + 88, 48);
		step(1);
		assertEquals(240, GameScreen.scrollMinX);
		hero.setPosition(200, 48);
		step(1);
		assertEquals(240, hero.posX);
	}
}
