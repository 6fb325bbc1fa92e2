import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero walks with the arrows inside the stage, the camera follows, the arrow hint
 * blinks until the hero passes the trigger point, and then the enemies act.
 */
public class MovingTest extends GameHost {
	@Test
	public void heroWalksInsideTheStageAndWakesTheEnemies() {
		play(1);
		Boss walker = actor(GameScreen.MACHINE1);
		int walkerX = walker.posX, y = hero().posY;
		hold(UP, 400);
		assertTrue(hero().posY < y);
		hold(LEFT, 600);
		assertEquals("the stage's left edge holds the hero", 0, hero().posX);
		assertEquals(0xFFFFFF, pixel(screen(), GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 2));
		display().keyPressed(RIGHT);
		waitFor("camera follows", () -> GameScreen.cameraX > 0
				&& GameScreen.cameraX == hero().posX - (GameScreen.screenWidth >> 1));
		waitFor("trigger point passed", () -> GameScreen.combatActive);
		assertTrue(hero().posX > GameScreen.scrollTriggerX);
		assertTrue(0xFFFFFF != pixel(screen(), GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 2));
		waitFor("walker acts", () -> walker.posX != walkerX || walker.posY != 24);
		sleep(1500);
		display().keyReleased(RIGHT);
		assertTrue(hero().posX <= GameScreen.scrollMaxX - GameScreen.TILE_SIZE);
	}
}
