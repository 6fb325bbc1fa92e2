/*
 * Loads sprite descriptions through FrameSprite and checks their frame tables. Each description
 * yields a set number of actions, and each part in a frame is five shorts whose first two pick a
 * region table and a five-value slot in it. Other tests paint a mirrored hero into an offscreen
 * image and step a LoopingSprite by hand, with the loop paused and randomness fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprite descriptions: each loads with the actions its update method enters, every part points at
 * a region of com.bin, mirrored parts are reflected about the anchor, and looping sprites advance.
 */
public class SpriteRulesTest extends GameHost {
	/**
	 * Each row pairs a description path with the number of actions its sprite must load.
	 */
	static final Object[][] ACTIONS = { { "/hero.bin", 11 }, { "/star.bin", 1 }, { "/machine1.bin", 6 },
			{ "/machine2.bin", 6 }, { "/machine3.bin", 6 }, { "/machine4.bin", 6 }, { "/boss1.bin", 6 },
			{ "/boss2.bin", 5 }, { "koushui.bin", 2 }, { "/boss3.bin", 5 }, { "/m3fire.bin", 1 },
			{ "/fire.bin", 1 }, { "/factory1.bin", 4 }, { "/box.bin", 6 } };

	@Test
	public void everyDescriptionHasItsActionsAndItsPartsPointAtRegions() {
		for (Object[] a : ACTIONS) {
			FrameSprite s = new FrameSprite(null, (String) a[0], 0, 0, 0);
			assertEquals((String) a[0], a[1], s.frames.length);
			for (int action = 0; action < s.frames.length; action++)
				for (short[] frame : s.frames[action])
					for (int p = 0; p < frame.length; p += 5)
						assertTrue(a[0] + " action " + action,
								FrameSprite.regions[frame[p]].length >= 5 * frame[p + 1] + 5);
		}
		assertTrue("the beam strikes on its fourth frame", new FrameSprite(null, "/hero.bin", 0, 0, 0).frames[7].length >= 4);
		assertEquals(21, new FrameSprite(null, "/star.bin", 0, 0, 0).frames[0].length);
		assertTrue(new FrameSprite(null, "/boss1.bin", 0, 0, 0).frames[5].length >= 2);
		assertTrue(new FrameSprite(null, "/factory1.bin", 0, 0, 0).frames[1].length >= 6);
	}

	@Test
	public void aMissingDescriptionLeavesTheSpriteEmpty() {
		assertNull(new FrameSprite(null, "/missing.bin", 0, 0, 0).frames);
	}

	@Test
	public void mirroringReflectsEachPartAboutTheAnchor() throws Exception {
		pauseLoop();
		Image[] images = new Image[14];
		images[4] = Image.createImage("/hero.png");
		images[8] = Image.createImage("/texiao2.png");
		Boss hero = new Boss(images, "/hero.bin", GameScreen.HERO, 32, 35);
		hero.setPosition(88, 60);
		hero.action = 7;
		int beamY = 60 + 10 - 35 + GameScreen.hudOffset + 6 + 2;
		for (boolean mirrored : new boolean[] { false, true }) {
			hero.mirrored = mirrored;
			Image img = Image.createImage(176, 204);
			hero.paint(img.getGraphics());
			// The beam colour must appear 15 pixels to either side of x 88 in both facings, while
			// the pixels 60 away swap colour when mirrored, showing the frame is reflected about
			// the anchor.
			assertEquals(0x2060FF, pixel(img, 88 - 15, beamY) & pixel(img, 88 + 15, beamY));
			assertEquals(mirrored ? 0xFFFFFF : 0xFFFFA0, pixel(img, 88 + 60, beamY));
			assertEquals(mirrored ? 0xFFFFA0 : 0xFFFFFF, pixel(img, 88 - 60, beamY));
		}
	}

	@Test
	public void openingPlaysOnceThenPicksAnItemWhileTheOthersLoop() {
		pauseLoop();
		fixRandom();
		LoopingSprite box = new LoopingSprite(null, "/box.bin", GameScreen.BOX1, 32, 28);
		box.action = 1;
		for (int i = 1; i < box.frames[1].length; i++)
			box.update(0);
		assertEquals(1, box.action);
		box.update(0);
		assertEquals(2, box.action);
		assertEquals(0, box.frame);
		for (int i = 0; i < box.frames[2].length; i++)
			box.update(0);
		assertEquals("items loop", 0, box.frame);
		box.enabled = false;
		box.update(0);
		assertEquals(0, box.frame);
	}
}
