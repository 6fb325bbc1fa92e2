import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, in this JVM and with the project's device
 * descriptor, and drives it with the handset's keys as a player would. Each test class runs in a
 * JVM of its own (surefire reuseForks=false), since the game's state is static.
 */
public abstract class GameHost {
	static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT1 = -21, SOFT2 = -22;
	static final int KEY1 = 49, KEY3 = 51;

	static GameScreen game;
	/** The game states seen while the MIDlet started, in order. */
	static final List<Integer> startStates = new ArrayList<Integer>();

	@BeforeClass
	public static void startHost() {
		Headless.main(new String[] { "--device", "org/microemu/device/default/keypad.xml", "--appclassloader",
				"system", "GameMIDlet" });
		waitFor("the MIDlet", () -> GameMIDlet.instance != null && GameScreen.gameState != 0);
		startStates.addAll(statesUntil("title screen", 3));
		game = GameMIDlet.instance.game;
	}

	/** The game states seen, in order, until the given one. */
	static List<Integer> statesUntil(String what, int state) {
		List<Integer> seen = new ArrayList<Integer>();
		waitFor(what, () -> {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != GameScreen.gameState)
				seen.add(GameScreen.gameState);
			return GameScreen.gameState == state;
		});
		return seen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds the key for about two frames, as a player's press, then lets it go. */
	static void press(int code) {
		hold(code, 170);
	}

	/** Holds the key until the game shows the expected result, as a player holds it, then lets go. */
	static void pressFor(int code, String what, BooleanSupplier done) {
		display().keyPressed(code);
		waitFor(what, done);
		display().keyReleased(code);
		sleep(100);
	}

	static void hold(int code, long millis) {
		display().keyPressed(code);
		sleep(millis);
		display().keyReleased(code);
		sleep(100);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ")");
			sleep(10);
		}
	}

	static void toMenu() {
		press(SELECT);
		waitFor("main menu", () -> GameScreen.gameState == 4);
	}

	/** From the main menu's Start item through level select, loading and the opening dialog to play. */
	static void startLevel(int level) {
		press(SELECT);
		waitFor("level select", () -> GameScreen.gameState == 11);
		game.currentLevel = (byte) level;
		press(SELECT);
		if (level == 1) {
			waitFor("title card", () -> GameScreen.gameState == 14);
			press(SOFT1);
		}
		waitFor("opening dialog", () -> GameScreen.gameState == 13);
		while (GameScreen.gameState == 13)
			press(SELECT);
		waitFor("play", () -> GameScreen.gameState == 10);
	}

	static void play(int level) {
		toMenu();
		startLevel(level);
	}

	/** Stops the game loop, so that a test steps the game itself. */
	static void pauseLoop() {
		GameScreen.running = false;
		sleep(300);
	}

	/** Makes every random pick the lowest one: randomRange(a, n) gives a. */
	static void fixRandom() {
		GameScreen.random = new java.util.Random() {
			public int nextInt() {
				return 0;
			}
		};
	}

	static void step(int frames) {
		for (int i = 0; i < frames; i++)
			game.updateGame();
	}

	/** With the loop paused: loads the level as the loading state does and starts play. */
	static void load(int level) {
		game.currentLevel = (byte) level;
		GameScreen.gameState = 5;
		while (GameScreen.gameState == 5)
			game.updateGame();
		GameScreen.gameState = 10;
	}

	/** With the loop paused: the stage's enemies are gone; steps until the next stage is in play. */
	static void nextStage() {
		disableEnemies();
		int frames = 0;
		do
			game.updateGame();
		while ((game.stageTransition || GameScreen.gameState != 10) && ++frames < 100);
	}

	static void disableEnemies() {
		for (Boss b : GameScreen.roles)
			if (b.type != GameScreen.HERO)
				b.enabled = false;
		if (GameScreen.m_Robots != null)
			for (Boss b : GameScreen.m_Robots)
				b.enabled = false;
	}

	static Boss hero() {
		return GameScreen.roles[GameScreen.playerIndex];
	}

	/** The first actor of the given type in the current stage. */
	static Boss actor(int type) {
		for (Boss b : GameScreen.roles)
			if (b != null && b.type == type)
				return b;
		return null;
	}

	/** The screen as the game paints it now. */
	static Image screen() {
		Image img = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		game.paint(img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
