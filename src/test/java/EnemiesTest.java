/*
 * Drives all five levels, two stages each, through the real loop. At each stage it records every
 * actor's position and action, and moves the hero 4 px past scrollTriggerX. It waits until the
 * hero is hurt and every enemy has changed, then disables the enemies to reach the next stage or
 * the closing dialog. Between levels it clicks through the dialogs with SELECT. Enemy types that
 * acted are collected and must be exactly 2 through 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * In the five levels every enemy type appears, acts by its own behaviour (moves or changes
 * action, the factory sends robots) and hurts the hero.
 */
public class EnemiesTest extends GameHost {
	@Test
	public void everyEnemyTypeActsAndHurtsTheHero() {
		TreeSet<Integer> acted = new TreeSet<Integer>();
		play(1);
		for (int level = 1; level <= 5; level++) {
			for (int stage = 0; stage < 2; stage++) {
				Map<Boss, String> start = new HashMap<Boss, String>();
				for (Boss b : GameScreen.roles)
					start.put(b, b.posX + "," + b.posY + "," + b.action);
				// Resetting health to 200 means the wait below needs a fresh hit in this stage.
				hero().health = 200;
				hero().posX = GameScreen.scrollTriggerX + 4;
				waitFor("the hero is hurt in level " + level + " stage " + stage, () -> hero().health < 200);
				waitFor("each enemy acts", () -> {
					boolean all = true;
					for (Boss b : start.keySet()) {
						// The hero and boxes have no behaviour of their own to check.
						if (b.type == GameScreen.HERO || b.type == GameScreen.BOX1)
							continue;
						boolean moved = !start.get(b).equals(b.posX + "," + b.posY + "," + b.action)
								|| b.type == GameScreen.MACHINE_FACTORY1 && robotOut();
						if (moved)
							acted.add(b.type);
						// All enemies must have changed within one check. acted keeps each type
						// seen as soon as it changes.
						all &= moved;
					}
					return all;
				});
				hero().health = 200;
				// With no enemies left, stage 0 passes into stage 1, and stage 1 ends in the
				// closing dialog.
				disableEnemies();
				if (stage == 0) {
					waitFor("next stage", () -> game.stageTransition);
					waitFor("next stage", () -> !game.stageTransition && GameScreen.gameState == 10);
				}
			}
			waitFor("closing dialog", () -> GameScreen.gameState == 13);
			while (GameScreen.gameState == 13)
				press(SELECT);
			if (level < 5) {
				// dialogSet 0 marks the next level's opening dialog; LevelClearedTest waits for
				// set 1 as the closing one.
				waitFor("next level's dialog", () -> GameScreen.gameState == 13 && GameScreen.dialogSet == 0);
				while (GameScreen.gameState == 13)
					press(SELECT);
				waitFor("play", () -> GameScreen.gameState == 10);
			}
		}
		// The TreeSet sorts and removes duplicates, so the check does not depend on the order
		// types acted in.
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9), Arrays.asList(acted.toArray()));
	}

	/**
	 * Reports whether any of the factory's robot slots is enabled.
	 */
	static boolean robotOut() {
		for (Boss r : GameScreen.m_Robots)
			if (r.enabled)
				return true;
		return false;
	}
}
