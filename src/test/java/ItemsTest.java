import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * A closed box blocks the hero; an attack opens it into an item, and walking onto the item
 * collects it (here 70 health, as the random pick is fixed).
 */
public class ItemsTest extends GameHost {
	@Test
	public void closedBoxBlocksOpenedItemIsCollected() {
		play(1);
		Boss box = actor(GameScreen.BOX1);
		assertEquals(hero().posY, box.posY);
		hold(RIGHT, 1500);
		assertEquals("stopped beside the closed box", box.posX - 32, hero().posX);
		assertEquals(0, box.action);
		GameScreen.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		press(SELECT);
		waitFor("item", () -> box.action == 2);
		hero().health = 100;
		hold(RIGHT, 600);
		assertFalse(box.enabled);
		assertEquals(170, hero().health);
		assertTrue(hero().posX > box.posX - 32);
	}
}
