import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * After the last stage the closing dialog, the victory image and jingle, then the next
 * level is saved and loads; after level 5 the credits, the end image, then the title menu.
 */
public class LevelClearedTest extends GameHost {
	@Test
	public void clearedLevelsAdvanceAndTheLastRollsTheCredits() throws Exception {
		toMenu();
		startLevel(4);
		clearLevel();
		waitFor("victory", () -> GameScreen.gameState == 16);
		assertEquals(Player.STARTED, game.player.getState());
		waitFor("level 5 loads", () -> GameScreen.gameState == 5);
		assertEquals(5, game.currentLevel);
		assertEquals(5, RecordStore.openRecordStore("Morgan", false).getRecord(1)[0]);
		waitFor("level 5 dialog", () -> GameScreen.gameState == 13);
		while (GameScreen.gameState == 13)
			press(SELECT);
		clearLevel();
		waitFor("credits", () -> GameScreen.gameState == 18);
		waitFor("end image", () -> !GameScreen.showCredits);
		waitFor("title menu", () -> GameScreen.gameState == 4);
		assertEquals(1, GameScreen.musicState);
		assertEquals(1, game.currentLevel);
	}

	static void clearLevel() {
		waitFor("play", () -> GameScreen.gameState == 10);
		disableEnemies();
		waitFor("next stage", () -> game.stageTransition);
		waitFor("play", () -> !game.stageTransition && GameScreen.gameState == 10);
		disableEnemies();
		waitFor("closing dialog", () -> GameScreen.gameState == 13 && GameScreen.dialogSet == 1);
		while (GameScreen.gameState == 13)
			press(SELECT);
	}
}
