/*
 * Runs the whole game on one Canvas as a state machine keyed by gameState. A background thread
 * calls updateGame and then repaints about every 80 ms, and paint switches on the same gameState
 * to draw the matching screen. keyPressed and keyReleased keep a bitmask of held keys, and
 * updateGame turns it into new presses each frame. A level loads over several frames: map, images,
 * dialogs, hero and then enemies, all from bundled resource files. During play the roles array,
 * the stage fields and the shared projectile fields are static, so Boss and FrameSprite code can
 * reach them, and the highest reached level is kept in a RecordStore.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Owns the game thread, the input bitmask, the loaded resources and the per-level state that
 * updateGame and paint both read.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * The thread that runs run(), created once by the constructor.
	 */
	public static Thread gameThread = null;
	/**
	 * Set to false to stop the update loop, for example by hideNotify; exitRequested then decides
	 * whether the thread quits or waits for running to come back.
	 */
	public static volatile boolean running = true;
	public static boolean exitRequested = false;

	/**
	 * The MIDI player for the current track, or null when nothing plays; only playMidi and
	 * stopMusic replace it.
	 */
	public Player player = null;
	public static boolean soundEnabled = false;
	/**
	 * Track number that playMusicTrack last played or will replay on showNotify; 0 matches no
	 * track, so nothing plays.
	 */
	public static int musicState = 0;

	/**
	 * Width comes from the canvas, but initScreen fixes the height at 204 pixels whatever the
	 * device reports.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Map height in pixels (rows times 24), set by loadMap and used to clamp the hero and the
	 * camera vertically.
	 */
	public static int mapPixelHeight;

	/**
	 * Added to every world draw position; initScreen sets both to 0, so drawLetterbox then fills
	 * bands of zero height.
	 */
	public static int drawOffsetX;
	public static int drawOffsetY;

	public static Font smallFont;
	public static Font largeFont;
	/**
	 * Width of one wide glyph in smallFont, used as a fixed character cell for menus, dialog
	 * wrapping and scrolling text.
	 */
	public static int charWidth;
	public static int lineHeight;

	/**
	 * Map size in tiles; these defaults are overwritten by loadMap from the map file header.
	 */
	public static int mapTilesWide = 18;
	public static int mapTilesHigh = 18;

	/**
	 * Pixel position of the top left corner of the view in the world, set by scrollCamera.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;

	/**
	 * Text table filled by loadStrings in file order from index 0; callers read fixed indices, so
	 * the order of the resource file matters.
	 */
	public static String[] strings = new String[50];

	/**
	 * Held keys as bits: '4' or code 2 is 1, '6' or code 5 is 2, '2' or code 1 is 4, '8' or code 6
	 * is 8, '1' is 16, '5' or code 20 is 32, '0' is 256, '3' is 512, code 21 is 2048, '9' is 4096,
	 * code 22 is 8192.
	 */
	public static int keyState = 0;
	/**
	 * Bits that turned on since the previous frame, computed by updateKeys; menus read these so
	 * one press moves the cursor once.
	 */
	public static int keyPressedNow = 0;
	/**
	 * Last frame's copy of keyState, kept for edge detection.
	 */
	public static int keyPrevState = 0;
	/**
	 * Reset to 0 when '3' is released; otherwise not touched in this class.
	 */
	public static int keyHold = 0;

	private Image splashImage1;
	private Image   	 titleImage;
	private Image 		 splashImage2;
	private Image  		 slideBackground;

	/**
	 * Screen selector: 1 and 2 splash, 3 title, 4 main menu, 5 loading, 7 story, 8 sound, 9 pause,
	 * 10 play, 11 level select, 12 stage scroll, 13 dialog, 14 title card, 15 curtain, 16 victory,
	 * 17 end, 18 credits, 98 and 99 exit.
	 */
	public static int gameState;
	/**
	 * Where the curtain (state 15) goes once it finishes, chosen by the switch at its end.
	 */
	public static int nextState;
	/**
	 * State that advanceDialog switches to after the last dialog line.
	 */
	public static int returnState;

	/**
	 * Tells the story and sound menus whether going back returns to the pause menu (9) or the main
	 * menu (4), and picks the track updateMusic plays.
	 */
	public static boolean gamePaused = false;
	/**
	 * Loading counter that grows by 10 per frame in state 5; it runs 0 to 80 and drawProgress
	 * shows it as pv*100/80 percent.
	 */
	public static int progressValue = 0;
	/**
	 * Shared frame counter: drawSplash counts it to 20, and the menus cycle it 1, 2, 3, 0 to blink
	 * their arrows.
	 */
	public static int animCounter = 0;

	/**
	 * Blink phase for drawArrows, cycling 1, 2, 3, 4, 0.
	 */
	public static int blinkPhase = 0;
	public static int menuCursor = 0;
	/**
	 * Story scroll in ninths of the screen height; it stays between 5 - subtitleCount and 0, so
	 * scrolling only moves the text up.
	 */
	public static int storyOffset = 0;
	/**
	 * Story text already wrapped to the screen width by loadStrings; drawStoryPage draws it one
	 * element per row.
	 */
	public Vector    textLines = null;

	public static int subtitleCount = 0;
	/**
	 * Two [x, y] spots for the sound menu's two options, filled by initScreen.
	 */
	private int[][]     buttonPositions = null;
	/**
	 * Selected sound menu option: 0 turns sound on, 1 turns it off.
	 */
	public static int soundCursor = 0;

	/**
	 * Backdrop image tiled horizontally behind the map by drawBackground.
	 */
	public static Image  mapBackground = null;
	/**
	 * Width of mapBackground, the tiling step; it must be nonzero before drawBackground divides by
	 * it.
	 */
	private		 int 		 mapBgWidth = 0;
	private          Image 		 frontBgImage = null;
	private          Image 		 backBgImage = null;
	/**
	 * Number of tile rows initScreen keeps above the bottom edge when it works out hudOffset.
	 */
	private          byte     bottomRows = 5;

	/**
	 * Vertical shift for map rows and props: with the fixed height of 204 it is 204 - 5*24 = 84.
	 */
	public static int    hudOffset = 0;
	/**
	 * 1-based level number; it indexes the dialog tables as currentLevel - 1 and names the Map
	 * file.
	 */
	public          byte      currentLevel = 1;
	/**
	 * Highest level the player may choose, read from the record store by loadProgress.
	 */
	public          byte     maxLevel = 0;
	/**
	 * Dialog group within a level: 0 is shown when a level starts and 1 after its last stage is
	 * cleared.
	 */
	public static int   dialogSet = 0;
	public static int		dialogLine = 0;
	/**
	 * Dialog characters per text row, derived in resetDialogLine from the screen width minus the
	 * head picture.
	 */
	public static int	    charsPerLine = 0;
	/**
	 * charStart and charCount mark the slice of the current dialog line on screen, at most two
	 * rows.
	 */
	public static int	     charStart = 0;
	public static int	     charCount = 0;

	/**
	 * Both indexed [level - 1][set][line]; the type picks the speaker's head and where the box
	 * sits, the text is the line.
	 */
	private          byte[][][] dialogTypes = null;
	private          String[][][] dialogTexts = null;

	/**
	 * Counts frames for the curtain and for the victory and end holds; each user resets it when
	 * done.
	 */
	private int      frameCounter = 0;
	/**
	 * Curtain direction: true draws black bars growing from each band's centre, false draws them
	 * shrinking.
	 */
	private boolean fadeIn = false;
	/**
	 * Frame counter for the credits: first the hold at the end of the scroll, then the wait before
	 * returning to the title.
	 */
	public static int pauseCounter = 0;
	/**
	 * True while the credits scroll; drawCredits clears it when the scroll ends, and state 18 then
	 * shows the end image.
	 */
	public static        boolean showCredits = true;
	public static Random random = new Random();
	/**
	 * Tileset image laid out four tiles per row, so tile id n sits at column (n-1)%4 and row
	 * (n-1)/4.
	 */
	private          Image mapTiles = null;
	/**
	 * Tile ids [row][column] from the second map layer; 0 means no tile.
	 */
	private          byte[][]  mapTileIds = null;
	/**
	 * Per stage [?, ?, right edge column]; only column 2 is read here, multiplied by 24 as the
	 * stage's right pixel edge.
	 */
	public static byte[][] stageInfo = null;
	/**
	 * Per stage, records of [type, tile row, tile column] that spawnStage turns into roles.
	 */
	private          byte[][][] stageEnemies = null;
	/**
	 * Props as [region type, tile row, tile column]; drawFrontLayer draws back and front images at
	 * them.
	 */
	private          byte[][] mapTriggers = null;
	/**
	 * Shared vertical scroll used by the credits and the title card; each screen resets or wraps
	 * it.
	 */
	public static int slideY = 0;

	public final static byte TILE_SIZE = 24;
	public final static byte HALF_TILE = 12;

	/**
	 * Visible tile window and the sub-tile pixel offset, recomputed by drawMap each frame.
	 */
	public static  int  tileOffsetX;
	public static  int tileOffsetY;
	public static  int firstTileX;
	public static  int firstTileY;
	public static  int lastTileX;
	public static  int lastTileY;

 /**
  * Images passed to every Boss constructor, slot by slot: loadSpriteImages fills 1, 2, 4, 5 and 8,
  * and spawnStage fills enemy slots the first time each type appears; resetStage empties them all.
  */
 private        Image[]   spriteImages = new Image[14];
 private        Image     arrowImage = null;
 /**
  * Cycles 1, 2, 3, 0 in drawArrow; the arrow is centered on frame 0 and 3 pixels right otherwise.
  */
 private        int       arrowFrame = 0;
 private         Image	  endImage = null;
 private         Image	  victImage = null;
 /**
  * Maps dialog type - 1 to a row of headRects; type 1 uses row 7, the same head drawHud shows for
  * the player.
  */
 public int[]           dialogHeadRows = new int[] { 7, 3, 4, 0, 5, 1, 2, 6 };
 /**
  * Rows of five bytes from head.bin and uibar.bin; columns 1 to 4 are the source x, y, width and
  * height in the matching image.
  */
 private         int[][]   headRects = null;
 private         Image     headImage = null;
 private         int[][]   barRects = null;
 private         Image     uiBarImage = null;
 private         int       uiBarWidth = 0, uiBarHeight = 0;
 public static final  byte      PLAYER1_INDEX = 0;
 /**
  * Slot of the hero in roles; it changes when drawRoles reorders the array or updateRoles compacts
  * it.
  */
 public static int    playerIndex = PLAYER1_INDEX;

 /**
  * Hero start tile read from the map file; loadSpriteImages places the hero at column * 24, row *
  * 24.
  */
 public int   playerTileY = 0;
 public int   playerTileX = 0;
 /**
  * Every live actor: the hero, the stage's enemies and any dropped boxes; it is rebuilt per stage,
  * grows when boxes drop, shrinks when dead machines are removed and is reordered by height on
  * every paint.
  */
 public static   Boss[]  roles = null;
 /**
  * Shared helpers created by spawnStage for the types that need them; they are updated and drawn
  * next to their owner role.
  */
 public static   Boss  m_Machine3Fire = null;
 public static   Boss  m_Machine4Fire = null;
 public static   Boss  m_HeroStar = null;
 public static   Boss  m_Bomb = null;
 /**
  * Five robots made by a factory stage; m_Boxes is parallel to it, one optional drop per robot.
  */
 public static	  Boss[]  m_Robots = null;
 public static	  LoopingSprite[] m_Boxes = null;
 /**
  * Size tables indexed by type - 1; index 0 is the hero, so BOSS1 (type 4) gets 30 by 30.
  */
 private final byte[] m_width = { 32, 30, 30, 30, 30, 60, 70, 30, 30, 30 };
 private final byte[]  m_height = {35,45,40,30,41,60,90,52,50,50};
 /**
  * Only index 0 is used here, as the size of dropped and placed boxes.
  */
 public static final byte[] ROLE_WIDTH = { 32, 25, 25, 25, 19, 19 };
 public static final byte[] ROLE_HEIGHT = { 28,17,25,25,23, 23 };
 /**
  * Role type codes as stored in the map files' enemy records; BOX1 is 15, outside the range of the
  * per-type tables.
  */
 public static final byte HERO = 1;
 public static final byte MACHINE1= 2;
 public static final byte MACHINE2 = 3;
 public static final byte BOSS1 = 4;
 public static final byte MACHINE3 = 5;
 public static final byte BOSS2 = 6;
 public static final byte BOSS3 = 7;
 public static final byte MACHINE4 = 8;
 public static final byte MACHINE_FACTORY1 = 9;
 public static final byte MACHINE_FACTORY2 = 10;
 public static final byte BOX1 = 15;
 /**
  * Values of mapTriggers[i][0] that pick the back or front prop image.
  */
 public static final int REGION_BACK_GROUND = 25;
 public static final int REGION_FRONT_GROUND = 26;
 /**
  * Starting health by type - 1; index 0, 200, is also the hero's full health bar.
  */
 public static final int[] m_resPower = { 200, 120, 200, 320, 150, 600, 800, 150, 400, 550 };
 /**
  * Damage and reach by type - 1, copied into each Boss by spawnStage and loadSpriteImages.
  */
 private final    byte[] m_damage = {30,10,15,25,15,15,15,15,0,0 };
 private final    byte[] m_reach = {24,24,24,24,40,24,24,24,24 ,24};
 /**
  * Horizontal pixel limits for the hero and camera; scrollTriggerX is the x the hero must pass to
  * start combat.
  */
 public static int scrollMinX;
 public static int scrollMaxX;
 public static int scrollTriggerX;

 /**
  * Current stage within the level; checkStageCleared increments it and wraps it to 0 after the
  * last stage.
  */
 public   static byte stageIndex = 0;
 /**
  * Enemies only update and draw while this is true; the hero passing scrollTriggerX sets it,
  * clearing a stage resets it.
  */
 public   static boolean combatActive = false;
 /**
  * drawMessage shows strings[messageIndex] while showMessage is true and clears it after 50
  * frames.
  */
 public static  int messageTimer = 0;
 public static  boolean showMessage = false;
 public static  int messageIndex = 0;
 /**
  * Name of the record store whose record 1 holds the highest reached level.
  */
 public static  String recordStoreName = "Morgan";
 /**
  * Set by checkStageCleared; while true, updateRoles only moves the hero and counts
  * transitionTimer up to 30.
  */
 public boolean stageTransition = false;
 public int transitionTimer = 0;	

	/**
	 * Order matters: initScreen sets the fonts and width that loadStrings needs for wrapping, and
	 * the thread starts last so updateGame never sees half-loaded data.
	 */
	public GameScreen() {
		initScreen();
		loadImages();
		loadStrings();
		loadRegions();
		startThread();
	}

	private final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Fixed step loop of about 80 ms per frame, so counts of 20 frames elsewhere last about 1.6
	 * seconds.
	 */
	@Override
	public final void run() {
		try {
			int loop = 1;
			// The outer loop keeps checking, with no sleep, after running goes false, until
			// showNotify sets it again or exitRequested ends the thread.
			while (loop != 0) {
				while (running) {
					long startMillis = System.currentTimeMillis();
					updateGame();
					repaint();
					serviceRepaints();
					int elapsed = (int) (System.currentTimeMillis() - startMillis);
					try {
						// A frame that took 80 ms or more starts the next one at once; for example
						// 30 ms of work sleeps 50.
						if (elapsed < 80)
							Thread.sleep(80 - elapsed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (exitRequested) {
					loop = 0;
					GameMIDlet.instance.exit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void keyReleased(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
		case 50:
			keyState &= ~4;
			// Direction keys and '3' also tell Boss to stop its looping behaviour when released.
			Boss.looping = false;
			break;
		case 2:
		case 52:
			keyState &= ~1;
			Boss.looping = false;
			break;
		case 5:
		case 54:
			keyState &= ~2;
			Boss.looping = false;
			break;
		case 6:
		case 56:
			keyState &= ~8;
			Boss.looping = false;
			break;
		case 20:
			keyState &= ~32;
			break;
		case 21:
			keyState &= ~2048;
			break;
		case 22:
			keyState &= ~8192;
			break;
		case 48:
			keyState &= ~256;
			break;
		case 49:
			keyState &= ~16;
			break;
		case 51:
			keyState &= ~512;
			// Releasing '3' also resets keyHold.
			keyHold = 0;
			Boss.looping = false;
			break;
		case 53:
			keyState &= ~32;
			break;
		case 57:
			keyState &= ~4096;
			break;
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
		case 50:
			keyState |= 4;
			Boss.looping = true;
			break;
		case 2:
		case 52:
			Boss.looping = true;
			keyState |= 1;
			break;
		case 5:
		case 54:
			Boss.looping = true;
			keyState |= 2;
			break;
		case 6:
		case 56:
			keyState |= 8;
			Boss.looping = true;
			break;
		case 20:
			keyState |= 32;
			break;
		case 21:
			keyState |= 2048;
			break;
		case 22:
			keyState |= 8192;
			break;
		case 48:
			keyState |= 256;
			break;
		case 49:
			keyState |= 16;
			break;
		case 51:
			keyState |= 512;
			Boss.looping = true;
			break;
		case 53:
			keyState |= 32;
			break;
		case 57:
			keyState |= 4096;
			break;
		}
	}

	/**
	 * Edge detection: for example a previous mask of 1 and a new mask of 5 give keyPressedNow = 4,
	 * only the bit that just went down.
	 */
	public final void updateKeys(int mask) {
		keyPressedNow = ~keyPrevState & mask;
		keyPrevState = mask;
	}

	/**
	 * Called once per frame by run before repaint; each branch handles one gameState and may move
	 * to another, which paint draws on the same frame.
	 */
	public final void updateGame() {
		updateKeys(keyState);
		if (gameState == 3) {
			// Any new key leaves the title, frees the splash images, turns sound on and starts the
			// title track.
			if (keyPressedNow != 0) {
				clearKeys();
				unloadSplash();
				soundEnabled = true;
				musicState = 1;
				playMusicTrack(musicState);
				gameState = 4;
			}
		} else if (gameState == 4) {
			if ((keyPressedNow & 1) != 0) {
				clearKeys();
				// Four entries with wraparound: 0 minus one becomes 3, and 3 plus one becomes 0.
				menuCursor = --menuCursor < 0 ? 3 : menuCursor;
			} else if ((keyPressedNow & 2) != 0) {
				clearKeys();
				menuCursor = ++menuCursor > 3 ? 0 : menuCursor;
			} else if ((keyPressedNow & 32) != 0 || (keyPressedNow & 8192) != 0) {
				clearKeys();
				switch (menuCursor) {
				case 0: {
					// maxLevel must be read before the level menu draws or changes currentLevel.
					loadProgress();
					gameState = 11;
					break;
				}
                case 1: {
                    gameState = 7;
					break;
                }
                case 2: {
                    gameState = 8;
					break;
                }
                case 3: {
                    gameState = 98;
					break;
                }
                }
            }
		} else if (gameState == 7) {
			if ((keyPressedNow & 4) != 0) {
				clearKeys();
				// Clamps the offset at 0, so the first line can't scroll below its starting row.
				storyOffset = ++storyOffset > 0 ? 0 : storyOffset;
			} else if ((keyPressedNow & 8) != 0) {
				clearKeys();
				// With 12 story lines the offset stops at 5 - 12 = -7, keeping the last lines in
				// view.
				storyOffset = --storyOffset < 5 - subtitleCount ? 5 - subtitleCount : storyOffset;
			} else if ((keyPressedNow & 2048) != 0) {
				clearKeys();
				storyOffset = 0;
				if (gamePaused) {
					gameState = 9;
				} else {
					gameState = 4;
				}
			}
		} else if (gameState == 8) {
			if ((keyPressedNow & 1) != 0) {
				clearKeys();
				// The sound cursor clamps at 0 and 1 instead of wrapping, and each move takes
				// effect at once through updateMusic.
				soundCursor = --soundCursor < 0 ? 0 : soundCursor;
				updateMusic();
            } else if ((keyPressedNow & 2) != 0) {
				clearKeys();
				soundCursor = ++soundCursor > 1 ? 1 : soundCursor;
				updateMusic();
            } else if ((keyPressedNow & 2048) != 0) {
				clearKeys();
				if (gamePaused) {
					gameState = 9;
				} else {
					gameState = 4;
				}
			}
		} else if (gameState == 11) {
				byte prevLevel = currentLevel;
				if ((keyPressedNow & 4) != 0) {
					// Wraps through 1..maxLevel; with maxLevel 3, going back from level 1 selects
					// level 3.
					currentLevel = --currentLevel < 1 ? maxLevel : currentLevel;
				} else if ((keyPressedNow & 8) != 0) {
					currentLevel = ++currentLevel > maxLevel ? (byte) 1 : currentLevel;
				} else if ((keyPressedNow & 32) != 0 || (keyPressedNow & 8192) != 0) {
					stopMusic();
					musicState = 0;
					// Music stops before loading so the player frees its memory, and state 5
					// starts at progressValue 0.
					gameState = 5;
				} else if ((keyPressedNow & 2048) != 0) {
					currentLevel = prevLevel;
					gameState = 4;
				}
			
		} else if (gameState == 5) {
			// level loading is spread over several frames
			progressValue += 10;
			// The first frame only reaches 10, so work starts on the second frame; loadMap must
			// run before loadSpriteImages, which places the hero into roles, and before
			// spawnStage, which fills the rest.
			switch (progressValue) {
			case 20: {
				 unloadTitleImages();
				// resetStage clears the previous level and sets stageIndex to 0, which loadMap
				// relies on when it reads the first stage's edge.
				resetStage();
				System.out.println("freeMemory4 = " + Runtime.getRuntime().freeMemory());
				System.out.println("20%");
				 loadMap(currentLevel);
				System.out.println("freeMemory5 = " + Runtime.getRuntime().freeMemory());
				System.gc();
				break;
			}
			case 30: {
				System.out.println("freeMemory 30 1= " + Runtime.getRuntime().freeMemory());
				loadMapImages();
				System.out.println("freeMemory 30 2= " + Runtime.getRuntime().freeMemory());
				System.gc();
				break;
			}
			case 40: {
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				 loadUiImages();
				System.out.println("40%");
				 loadDialogs();
				System.gc();
				break;
			}
			case 50: {
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				System.out.println("50%");
				loadSpriteImages();
				System.gc();
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				break;
			}
			case 60: {
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				System.out.println("60%");
				 System.gc();
				break;
			}
			case 70: {
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				System.out.println("70%");
				 // Slot 0 belongs to the hero placed at step 50, so enemies start at slot 1.
				 spawnStage(1);
				 System.gc();
				break;
			}
			case 80: {
				System.out.println("freeMemory = " + Runtime.getRuntime().freeMemory());
				System.out.println("100%");
				 stopMusic();
				musicState = 2;
				playMusicTrack(2);
				gameState = 10;
				dialogSet = 0;
				slideY = 0;
				// Level 1 first shows the scrolling title card (state 14); other levels go
				// straight through the curtain into their opening dialog.
				if (currentLevel == 1) {
					gameState = 14;
				} else {
					 resetDialogLine();
					fadeIn = false;
					gameState = 15;
					nextState = 5;
				}
				// Resetting here lets the next level load start again from the first step.
				progressValue = 0;
				System.gc();
				break;
			} // end case 80
			} // end switch (progressValue)
		} else if (gameState == 14) {
			// Reads held keys rather than new presses; code 21 leaves the title card through the
			// curtain into the opening dialog.
			if ((keyState & 2048) != 0) {
				keyState = 0;
				 resetDialogLine();
				fadeIn = false;
				gameState = 15;
				slideY = 0;
				nextState = 14;
			}
		} else if (gameState == 13) {
			// Any held key shows the next part of the dialog; zeroing keyState makes one press
			// advance one step.
			if (keyState != 0) {
				keyState = 0;
				advanceDialog();
			}
		} else if (gameState == 10) {
			// Roles move first, then the scroll limits follow the hero, then the camera clamps the
			// hero and follows it.
			updateRoles();
			updateScrollBounds();
			scrollCamera(scrollMinX, scrollMaxX);
		} else if (gameState == 9) {
			// The pause menu moves with the bit 4 and bit 8 keys, while the main menu uses bits 1
			// and 2.
			if ((keyPressedNow & 4) != 0) {
				clearKeys();
				menuCursor = --menuCursor < 0 ? 3 : menuCursor;
			} else if ((keyPressedNow & 8) != 0) {
				clearKeys();
				menuCursor = ++menuCursor > 3 ? 0 : menuCursor;
			} else if ((keyPressedNow & 32) != 0 || (keyPressedNow & 8192) != 0) {
				clearKeys();
				switch (menuCursor) {
				case 0: {
					 menuCursor = 0;
					gamePaused = false;
					gameState = 10;
					break;
				}
				case 1: {
					gameState = 7;
					break;
				}
				case 2: {
					 gameState = 8;
					break;
				}
				// Quitting to the main menu drops the level's actors and images and reloads the
				// title images that loading freed.
				case 3: {
					stopMusic();
					resetStage();
					loadTitleImages();
					menuCursor = 0;
					gamePaused = false;
					 musicState = 1;
					playMusicTrack(1);
					gameState = 4;
					break;
				}
				} // end switch (menuCursor)
			}
		} else if (gameState == 12) {
			// Opens the next stage's area a little each frame until advanceScroll returns to state
			// 10.
			advanceScroll();
			scrollCamera(scrollMinX, scrollMaxX);
		} else if (gameState == 17) {
			frameCounter++;
			// Holds the end image for 20 frames, then frees it and fades to the title through the
			// curtain.
			if (frameCounter > 20) {
				endImage = null;
				System.gc();
				currentLevel = 1;
				dialogLine = 0;
				frameCounter = 0;
				fadeIn = true;
				nextState = 17;
				gameState = 15;
				
			} 
		} else if (gameState == 16) {
			frameCounter++;
			// Holds the victory image for 20 frames, then fades through the curtain, which moves
			// on to the next level.
			if (frameCounter > 20) {
				victImage = null;
				System.gc();
				frameCounter = 0;
				fadeIn = true;
				nextState = 16;
				gameState = 15;
			}
		} else if (gameState == 18) {
			// Waits until drawCredits clears showCredits, then 30 more frames on the end image
			// before going back to the title.
			if (!showCredits) {
				pauseCounter++;
				if (pauseCounter > 30) {
					 resetStage();
					endImage = null;
					 System.gc();
					pauseCounter = 0;
					 showCredits = true;
					loadTitleImages();
					keyState = 0;
					stopMusic();
					musicState = 1;
					playMusicTrack(1);
					gameState = 4;
				} // end if (pauseCounter > 30)
			}
		} else if (gameState == 15) { // curtain transition
			frameCounter++;
			// With height 204 a band is 25 pixels and the limit is 28, so the curtain ends when
			// frameCounter reaches 15.
			if (2 * frameCounter > (screenHeight >> 3) + 3) {
				frameCounter = 0;
				keyState = 0;
				switch (nextState) {
				// Both the loaded level and the title card lead into the dialog, which returns to
				// play.
				case 5: 
				case 14: {
					gameState = 13;
					returnState = 10;
					break;
				}
				case 16: {
					currentLevel++;
					// Levels run 1 to 5; after level 5 the credits play and currentLevel goes back
					// to 1.
					if (currentLevel > 5) {
						currentLevel = 1;
						gameState = 18;
					} else {
						// The level about to load is saved first, so the level menu offers it next
						// time.
						saveProgress();
						gameState = 5;
					}
					break;
				}
				case 17: {
					resetStage();
					stopMusic();
					currentLevel = 1;
					loadTitleImages();
					musicState = 1;
					playMusicTrack(musicState);
					gameState = 4;
					break;
				}
				} // end switch (nextState)
			} // end if (2 * frameCounter > (screenHeight >> 3) + 3)
		} else if (gameState == 98) {
			// Exit takes two frames: music stops in this one, and the next sets the flags that end
			// the thread.
			stopMusic();
			gameState = 99;
		} else if (gameState == 99) {
			exitRequested = true;
			running = false;
		}
	}

	/**
	 * Zeroing all three keeps a key held across a state change from counting as a new press.
	 */
	public static final void clearKeys() {
		keyPressedNow = keyPrevState = keyState = 0;
	}

	@Override
	public final void hideNotify() {
		stopMusic();
		running = false;
		clearKeys();
	}

	@Override
	public final void showNotify() {
		playMusicTrack(musicState);
		running = true;
		clearKeys();
	}

	/**
	 * Stops any current player before creating the new one; loop count -1 repeats forever and 1
	 * plays once. Errors are printed, not passed on.
	 */
	public final void playMidi(String name, boolean loop) throws Exception {
		try {
			 boolean initialize = player == null;
			 InputStream in = getClass().getResourceAsStream(name);
			if (!initialize)
				stopMusic();
			player = Manager.createPlayer(in, "audio/midi");
			if (loop) 
				player.setLoopCount(-1);
			else 
				player.setLoopCount(1);
			// The player lifecycle requires realize, then prefetch, then start.
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
			System.out.println("Sound :" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Releases the player and forgets it so the next playMidi builds a fresh one; errors while
	 * stopping are ignored.
	 */
	public final void stopMusic() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Track 1 is the title, 2 the level loop, 3 victory and 4 failure, the last two played once;
	 * other numbers and disabled sound play nothing.
	 */
	public final void playMusicTrack(int track) {
		if (soundEnabled) {
			try {
				switch (track) {
				case 1:
					playMidi("/Title.mid", true);
					break;
				case 2:
					playMidi("/BackG.mid", true);
					break;
				case 3:
					playMidi("/Vict.mid", false);
					break;
				case 4:
					playMidi("/Fail.mid", false);
					break;
				} // end switch (track)
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Option 0 turns sound on and plays the level track when paused or the title track otherwise;
	 * option 1 turns sound off and stops playback.
	 */
	public final void updateMusic() {
		if (soundCursor == 0) {
			soundEnabled = true;
                if (gamePaused) {
                musicState = 2;
				playMusicTrack(2);
			} else {
                musicState = 1; 
                playMusicTrack(1);
			}
		} else {
			soundEnabled = false;
			stopMusic();
		}
	}

	/**
	 * Splits source into lines no wider than displayWidth pixels, ending lines at newlines and,
	 * where possible, just after a separator character. Each line's length seeds the search for
	 * the next one. On any exception it prints it and returns the lines found so far.
	 */
	public final Vector wrapText(String source, Font font, int displayWidth, String separators) {
		Vector result = new Vector();
		String remaining = source;
		int charIndex = 1;
		try {
			while (!remaining.equals("")) {
				int breakPos = remaining.indexOf("\n");
				// a newline in a line that is already too wide is ignored
				if (breakPos > 0 && font.stringWidth(remaining.substring(0, breakPos - 1)) >= displayWidth)
					breakPos = -1;
				if (breakPos == -1) {
					// A remainder shorter than the last line's length fits whole and becomes the
					// final line.
					if (charIndex > remaining.length())
						breakPos = remaining.length();
					else {
						breakPos = charIndex;
						// If the guessed prefix is too wide the search steps back one character at
						// a time, otherwise forward.
						int increment = font.stringWidth(remaining.substring(0, breakPos)) > displayWidth ? -1 : 1;
						if (breakPos < remaining.length())
							while ((font.stringWidth(remaining.substring(0, breakPos)) > displayWidth
									|| font.stringWidth(remaining.substring(0, breakPos + 1)) <= displayWidth)
									&& (breakPos += increment) != remaining.length()) {
							}
					}
					if (!separators.equals("")) {
						int lastValid = breakPos;
						if (breakPos < remaining.length()) {
							// move the break back to the last separator, if any
							boolean found = false;
							// Walks back from the width break to the nearest separator, so a break
							// after "a,b" falls just after the comma; with no separator the width
							// break stands.
							do {
								if (separators.indexOf(remaining.substring(breakPos - 1, breakPos)) != -1) {
									found = true;
									break;
								}
							} while (--breakPos != 0);
							if (!found)
								breakPos = lastValid;
						}
					}
				}
				charIndex = breakPos;
				result.addElement(remaining.substring(0, breakPos));
				if (breakPos == remaining.length())
					remaining = "";
				else {
					remaining = remaining.substring(breakPos);
					// The newline that ended a line is dropped so the next line doesn't start with
					// it.
					if (remaining.substring(0, 1).equals("\n"))
						remaining = remaining.substring(1);
				}
			}
		} catch (Exception e) {
			System.out.println("wrapText:" + e);
		}
		return result;
	}

	/**
	 * Sets the screen size, fonts and menu spots before anything draws and starts at the first
	 * splash.
	 */
	private final void initScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		System.out.println("SCREEN_WIDTH=" + screenWidth);
		// The height is fixed at 204 whatever the device reports, so every layout below uses 204.
		screenHeight = 204;
		System.out.println("SCREEN_HEIGHT = " + screenHeight);
		drawOffsetX = 0;
		drawOffsetY = 0;
		// Only taken for heights above 208, which the fixed 204 never reaches.
		if (screenHeight > 208) {
			hudOffset = screenHeight - (bottomRows * TILE_SIZE) - (screenHeight - 208);
		} else {
			hudOffset = screenHeight - (bottomRows * TILE_SIZE);
		}
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		charWidth = smallFont.stringWidth("\u6211");
		lineHeight = smallFont.getHeight();
		buttonPositions = new int[2][2];
		buttonPositions[0][0] = (screenWidth >> 1) - 40;
		buttonPositions[0][1] = screenHeight >> 1;
		// The right option is placed so that text two character cells wide ends 40 pixels right of
		// centre, mirroring the left option 40 pixels left.
		buttonPositions[1][0] = (screenWidth >> 1) + 40 - 2 * charWidth;
		buttonPositions[1][1] = screenHeight >> 1;
		gameState = 1;
	}

	/**
	 * Reads tagged records: tag 1 is followed by one UTF string stored at the next index, tag 99
	 * ends the file, and any other tag is skipped with nothing read after it.
	 */
	private void loadStrings() {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/words.bin"));
			int loop = 1;
			int idx = -1;
			while (loop != 0) {
				switch (dis.readByte()) {
				case 99: {
					loop = 0;
					break;
				}
				case 1: {
					strings[++idx] = dis.readUTF();
					break;
				}
				}
			}
			dis.close();
			// strings[20] is prefixed to strings[0] to form the story, wrapped at ",.\n" to the
			// screen width less 10; the sources no longer needed are then nulled to free memory,
			// while strings[20] stays for the title card.
			strings[0] = unescapeNewlines((strings[20] + strings[0]));
			textLines = wrapText(strings[0], smallFont, screenWidth - 10, ",.\n");
			subtitleCount = textLines.size();
			strings[0] = null;
			strings[31] = null;
			strings[32] = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each two-character backslash-n into a newline plus a space, keeping the length:
	 * "a\\nb" becomes "a", newline, space, "b".
	 */
	private String unescapeNewlines(String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len - 1; i++) {
			if (chars[i] == '\\' && chars[i + 1] == 'n') {
				chars[i] = '\n';
				chars[i + 1] = ' ';
			}
		}
		return new String(chars);
	}

	/**
	 * Splash images and the title images are loaded up front, since states 1 to 4 need them before
	 * any level loads.
	 */
	private final void loadImages() {
		try {
			splashImage1 = Image.createImage("/a.png");
            splashImage2 = Image.createImage("/b.png");
			loadTitleImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also resets the clip, since many draw methods leave a narrow clip behind.
	 */
	private final void clearWhite(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private final void clearBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a back arrow in the bottom 30 pixels; on every fifth frame it sits 2 pixels further
	 * out, so it appears to pulse.
	 */
	private final void drawArrows(Graphics g, int color, boolean leftSide) {
		g.setClip(0, screenHeight - 30, screenWidth, 30);
		g.setColor(color);
		blinkPhase = blinkPhase++ > 3 ? 0 : blinkPhase;
		if (blinkPhase == 3) {
			if (leftSide) {
				g.fillRect(11, screenHeight - 12, 6, 4);
				drawTriangle(g, 17, screenHeight - 10, color, 4);
			} else {
				g.fillRect(screenWidth - 16, screenHeight - 11, 6, 4);
				drawTriangle(g, screenWidth - 17, screenHeight - 10, color, 8);
			}
		} else if (leftSide) {
			g.fillRect(9, screenHeight - 12, 6, 4);
			drawTriangle(g, 15, screenHeight - 10, color, 4);
		} else {
			g.fillRect(screenWidth - 14, screenHeight - 11, 6, 4);
			drawTriangle(g, screenWidth - 15, screenHeight - 10, color, 8);
		}
	}

	/**
	 * Six lines, each one pixel longer on each side, form a small triangle 12 pixels from (x, y);
	 * direction 4 points left, 8 right, 16 up and 32 down. i*3/3 is just i.
	 */
	private final void drawTriangle(Graphics g, int x, int y, int color, int direction) {
		g.setColor(color);
		for (int i = 0; i < 6; i++)
			switch (direction) {
			case 4:
				g.drawLine(x - 12 + i, y - i * 3 / 3, x - 12 + i, y + i * 3 / 3);
				break;
			case 8:
				g.drawLine(x + 12 - i, y - i * 3 / 3, x + 12 - i, y + i * 3 / 3);
				break;
			case 16:
				g.drawLine(x - i * 3 / 3, y - 12 + i, x + i * 3 / 3, y - 12 + i);
				break;
			case 32:
				g.drawLine(x - i * 3 / 3, y + 12 - i, x + i * 3 / 3, y + 12 - i);
				break;
			}
	}

	/**
	 * Four copies shifted by one pixel in the outline colour, then the fill copy on top, give a
	 * one-pixel border.
	 */
	private final void drawOutlinedText(Graphics g, String text, int outlineColor, int fillColor, int x, int y,
			int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Advances gameState from inside paint after about 20 frames, roughly 1.6 seconds of display.
	 */
	private void drawSplash(Graphics g, Image img, int splashIndex, int nextState) {
		g.drawImage(img, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (++animCounter > 20) {
			animCounter = 0;
			gameState = nextState;
		}
	}

	private final void drawTitleScreen(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			drawOutlinedText(g, strings[1], 0xFFFFFF, 5977601, screenWidth >> 1, screenHeight - 30, Graphics.HCENTER | Graphics.TOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The splashes are shown only once, so their images are dropped when the title is left.
	 */
	private final void unloadSplash() {
		splashImage1 = null;
		splashImage2 = null;
		System.gc();
	}

	/**
	 * Draws the screen for the current gameState; states with no case here draw nothing. Splash
	 * states also change gameState from here.
	 */
	@Override
	public final void paint(Graphics g) {
		g.setFont(smallFont);
		switch (gameState) {
		case 1: {
			clearWhite(g);
			drawSplash(g, splashImage1, 1, 2);
			break;
		}
		case 2: {
			clearWhite(g);
			drawSplash(g, splashImage2, 2, 3);
			break;
		}
		case 3: {
			clearBlack(g);
			drawTitleScreen(g);
			break;
		}
		case 4: {
			clearBlack(g);
			drawSelectMenu(g);
			break;
		}
		case 5: {
			clearBlack(g);
			drawProgress(g, progressValue);
			break;
		}
		case 7: {
			clearBlack(g);
			drawStoryPage(g, storyOffset);
			drawArrows(g, 0xFF0000, true);
			break;
		}
		case 8: {
			clearBlack(g);
			drawSoundMenu(g);
			drawArrows(g, 0xFF0000, true);
			break;
		}
		case 9: {
			drawGameScene(g);
			drawPauseMenu(g);
			break;
		}
		case 10: {
			drawGameScene(g);
			break;
		}
		case 11: {
			drawLevelMenu(g);
			drawArrows(g, 0xFF0000, false);
			drawArrows(g, 0xFF0000, true);
			break;
		}
		case 12: {
			drawGameScene(g);
			break;
		}
		case 13: {
			drawGameScene(g);
			drawDialogBox(g);
			break;
		}
		case 14: {
			drawTitleCard(g);
			drawArrows(g, 0xFF0000, true);
			break;
		}
		case 15: {
			drawGameScene(g);
			drawCurtain(g);
			break;
		}
		case 16: {
			drawGameScene(g);
			drawVictory(g);
			break;
		}
		case 17: {
			drawEnd(g);
			break;
		}        
		case 18: {
			drawCredits(g);
			break;
		}
		}
	}

	/**
	 * Only the selected entry's label, strings[2 + menuCursor], is shown, with arrows either side
	 * that step 2 pixels out on one frame of every four.
	 */
	private final void drawSelectMenu(Graphics g) {
		g.setColor(0xFFFF00);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
		int triColor = 5977601;
		g.setColor(0xFFFFFF);
		g.drawString(strings[2 + menuCursor], screenWidth >> 1, screenHeight - 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
		animCounter = ++animCounter > 3 ? 0 : animCounter;
		if (animCounter == 3) {
			drawTriangle(g, (screenWidth >> 1) - 2 * charWidth, screenHeight - (3 * lineHeight >> 1), triColor, 4);
			drawTriangle(g, (screenWidth >> 1) + 2 * charWidth, screenHeight - (3 * lineHeight >> 1), triColor, 8);
		} else {
			drawTriangle(g, (screenWidth >> 1) - 2 * charWidth - 2, screenHeight - (3 * lineHeight >> 1), triColor, 4);
			drawTriangle(g, (screenWidth >> 1) + 2 * charWidth + 2, screenHeight - (3 * lineHeight >> 1), triColor, 8);
		}
	}

	private final void drawStoryPage(Graphics g, int offset) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(strings[3], (screenWidth >> 1) - 25, screenHeight * offset / 9, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < subtitleCount; i++)
			g.drawString((String) textLines.elementAt(i), 6, screenHeight * (i + 1 + offset) / 9, Graphics.TOP | Graphics.LEFT);
		// The bottom ninth is blanked so text can't overlap the up and down arrows drawn there.
		g.setClip(0, screenHeight * 8 / 9, screenWidth, (screenHeight / 9) + 5);
		g.setColor(0);
		g.fillRect(0, screenHeight * 8 / 9, screenWidth, (screenHeight / 9) + 5);
		drawTriangle(g, screenWidth >> 1, screenHeight - 3, 0xFF0000, 16);
		drawTriangle(g, screenWidth >> 1, screenHeight - 15, 0xFF0000, 32);
	}

	/**
	 * A blue marker sits left of the selected option and steps 2 pixels on one frame of every
	 * four.
	 */
	private final void drawSoundMenu(Graphics g) {
		g.setFont(largeFont);
		g.setColor(0xFFFFFF);
		g.drawString(strings[4], screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
		g.setFont(smallFont);
		animCounter = ++animCounter > 3 ? 0 : animCounter;
		if (animCounter == 3) {
			drawTriangle(g, buttonPositions[soundCursor][0] - 20, buttonPositions[soundCursor][1] + 5, 255, 8);
		} else {
			drawTriangle(g, buttonPositions[soundCursor][0] - 18, buttonPositions[soundCursor][1] + 5, 255, 8);
		}
		g.setColor(0xFFFFFF);
		g.drawString(strings[6], buttonPositions[0][0], buttonPositions[0][1], Graphics.TOP | Graphics.LEFT);
		g.drawString(strings[7], buttonPositions[1][0], buttonPositions[1][1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The selected level gets three coloured rules at its row, (2 + level) rows down plus half a
	 * row, stopping two character cells either side of centre.
	 */
	private final void drawLevelMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(slideBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		int leftEnd = (screenWidth >> 1) - (charWidth << 1);
		int rightStart = (screenWidth >> 1) + (charWidth << 1);
		int markY = (2 + currentLevel) * lineHeight + (lineHeight >> 1);
		g.setColor(0x00FF00);
		g.drawLine(0, markY - 2, leftEnd, markY - 2);
		g.drawLine(rightStart, markY - 2, screenWidth, markY - 2);
		g.setColor(0xFF0000);
		g.drawLine(0, markY, leftEnd, markY);
		g.drawLine(rightStart, markY, screenWidth, markY);
		g.setColor(0xFFFF00);
		g.drawLine(0, markY + 2, leftEnd, markY + 2);
		g.drawLine(rightStart, markY + 2, screenWidth, markY + 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		drawOutlinedText(g, strings[9], 0xFFFFFF, 0, screenWidth >> 1, lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		for (int i = 1; i <= maxLevel; i++) {
			if (i == currentLevel) {
				g.setColor(0x00FFFF);
			} else {
				g.setColor(255);
			}
			drawOutlinedText(g, strings[9 + i], 0, 0xFFFFFF, screenWidth >> 1, (2 + i) * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The bar is 80 pixels, so pv in pixels equals the percentage times 0.8: pv 40 fills half and
	 * prints 50%.
	 */
	private final void drawProgress(Graphics g, int pv) {
		g.setColor(0xFFFFFF);
		g.drawString(strings[8], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		g.fillRect(screenWidth - 80 >> 1, screenHeight * 8 / 9, 80, 3);
		g.setColor(0xFF0000);
		g.fillRect(screenWidth - 80 >> 1, screenHeight * 8 / 9, pv, 3);
		g.setColor(0xFFFFFF);
		g.drawString(new StringBuffer().append(pv * 100 / 80).append("%").toString(), screenWidth >> 1,
				screenHeight * 7 / 9, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * File layout: a group count, then per group an entry count and five one-byte values per
	 * entry, stored flat into FrameSprite.regions so entry e of a group starts at e * 5.
	 */
	private void loadRegions() {
		try {
			InputStream in = getClass().getResourceAsStream("/com.bin");
			int groupCount = in.read();
			FrameSprite.regions = new short[groupCount][];
			for (int g = 0; g < groupCount; g++) {
				int entryCount = in.read();
				FrameSprite.regions[g] = new short[entryCount * 5];
				for (int e = 0; e < entryCount; e++) {
					for (int v = 0; v < 5; v++) {
						FrameSprite.regions[g][e * 5 + v] = (short) in.read();
					}
				}
			}
			in.close();
			System.gc();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads each image only if it is missing, so returning to the title after play reloads just
	 * what unloadTitleImages freed.
	 */
	private final void loadTitleImages() {
		try {
			if (titleImage == null)
				titleImage = Image.createImage("/title.png");
			if (slideBackground == null)
				slideBackground = Image.createImage("/slbg.png");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void unloadTitleImages() {
		titleImage = null;
		slideBackground = null;
		System.gc();
	}

	/**
	 * Levels 1 and 2 share the first tileset and backdrop, levels 3 and 4 the third, and level 5
	 * uses the fifth.
	 */
	private final void loadMapImages() {
		try {
			if (currentLevel != 1) {
				if (currentLevel != 2) {
					if (currentLevel != 3) {
						if (currentLevel != 4) {

							mapTiles = Image.createImage("/map5.png");
							mapBackground = Image.createImage("/bg5.png");
						} else {
							mapTiles = Image.createImage("/map3.png");
							mapBackground = Image.createImage("/bg3.png");
						}
					} else {
						mapTiles = Image.createImage("/map3.png");
						mapBackground = Image.createImage("/bg3.png");
					}
				} else {
					mapTiles = Image.createImage("/map1.png");
					mapBackground = Image.createImage("/bg1.png");
				}
			} else {
				mapTiles = Image.createImage("/map1.png");
				mapBackground = Image.createImage("/bg1.png");
			}
			frontBgImage = Image.createImage("/frontBg.png");
			backBgImage = Image.createImage("/backBg.png");
			// The backdrop width sets the tiling step in drawBackground.
			mapBgWidth = mapBackground.getWidth();
			System.gc();
			System.out.println("free after load map =" + Runtime.getRuntime().freeMemory());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads six bar rows and eight head rows of five bytes each; they give the source rectangles
	 * for the HUD, panels and dialog heads.
	 */
	private void loadUiImages() {
		try {
			arrowImage = Image.createImage("/arrow.png");
			uiBarImage = Image.createImage("/uibar.png");

			uiBarWidth = uiBarImage.getWidth();
			uiBarHeight = uiBarImage.getHeight();
			InputStream in = getClass().getResourceAsStream("/uibar.bin");
			barRects = new int[6][5];
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 5; j++) {
					barRects[i][j] = in.read();
				}
			}
			in.close();
			headImage = Image.createImage("/head.png");
			InputStream head = getClass().getResourceAsStream("/head.bin");
			headRects = new int[8][5];
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 5; j++) {
					headRects[i][j] = head.read();
				}
			}
			head.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: a level count, then per level two sets, each a line count followed by pairs of a
	 * type byte and a UTF string.
	 */
	private void loadDialogs() {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dialog.bin"));
			System.gc();
			int count = dis.read();
			dialogTypes = new byte[count][2][];
			dialogTexts = new String[count][2][];
			for (int el = 0; el < count; el++) {
				for (int ps = 0; ps < 2; ps++) {
					int ds = dis.read();
					dialogTypes[el][ps] = new byte[ds];
					dialogTexts[el][ps] = new String[ds];
					for (int dt = 0; dt < ds; dt++) {
						dialogTypes[el][ps][dt] = dis.readByte();
						dialogTexts[el][ps][dt] = dis.readUTF();
					}
				}
			}
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs roles, playerTileX and playerTileY from loadMap, so this step must come after loadMap.
	 */
	private final void loadSpriteImages() {
		try {
			
			spriteImages[1] = Image.createImage("/texiao.png");
			spriteImages[2] = Image.createImage("/shadow.png");
			spriteImages[4] = Image.createImage("/hero.png");
			spriteImages[5] = Image.createImage("/daoju.png");
			spriteImages[8] = Image.createImage("/texiao2.png");

			System.gc();
			// Slot 0 was reserved for the hero by loadMap's roles array; the hero starts at its
			// map tile times 24.
			playerIndex = PLAYER1_INDEX;
			System.out.println(" front init hero free mem =" + Runtime.getRuntime().freeMemory());
			roles[playerIndex] = new Boss(
					spriteImages, "/hero.bin", HERO, m_width[0],

					m_height[0]);
			System.out.println(" front init hero free mem =" + Runtime.getRuntime().freeMemory());
			roles[playerIndex].setPosition(playerTileX * TILE_SIZE, playerTileY * TILE_SIZE);

			roles[playerIndex].health = m_resPower[0];
			roles[playerIndex].damage = m_damage[0];
			roles[playerIndex].reach = m_reach[0];
			System.gc();
			System.out.println(" front init hero free mem =" + Runtime.getRuntime().freeMemory());
			
			// The star helper is sized to the whole screen and starts disabled until hero code
			// turns it on.
			m_HeroStar = new Boss(spriteImages, "/star.bin", 40, screenWidth,screenHeight);
			System.out.println(" front init hero free mem =" + Runtime.getRuntime().freeMemory());
			m_HeroStar.reach = 20;
			m_HeroStar.enabled = false;
			System.gc();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills roles from index firstSlot onward with the current stage's enemies; 1 keeps slot 0
	 * for the hero. Each record is [type, tile row, tile column], and positions are column * 24
	 * and row * 24.
	 */
	private final void spawnStage(int firstSlot) {
		// Stage enemies are spawned both when a level loads and from updateRoles between stages,
		// with roles already sized to 1 + enemy count.
		System.gc();
		int idx = 0;
		try {
			
			String path = null;
			for (int i = 0; i < stageEnemies[stageIndex].length; i++) {
				switch (stageEnemies[stageIndex][i][0]) {
				
				case MACHINE1: {
					// Images load once per slot and are shared by every enemy of that type in the
					// level.
					if(spriteImages[0]==null)
						spriteImages[0] = Image.createImage("/machine1.png");
					if(spriteImages[13]==null)//feet
					spriteImages[13] = Image.createImage("/feet.png");
					path = "/machine1.bin";
					break;
				}
				case MACHINE2: {
					if(spriteImages[6]==null)
					spriteImages[6] = Image.createImage("/machine2.png");
					path = "/machine2.bin";
					break;
				}
				case BOSS1: {
					if(spriteImages[9]==null)
					spriteImages[9] = Image.createImage("/boss1.png");
					path = "/boss1.bin";
					break;
				}
				case MACHINE3: {
					if(spriteImages[7]==null)
					spriteImages[7] = Image.createImage("/machine3.png");
					path = "/machine3.bin";
					// Shooting machines and the second boss get one shared, disabled projectile
					// each, which their update code enables.
					m_Machine3Fire = new Boss(spriteImages, "/m3fire.bin", 52, 15, 15);
					m_Machine3Fire.action = 0;
					m_Machine3Fire.enabled = false;
					m_Machine3Fire.damage = 10;
					break;
				}
				case BOSS2: {
					if(spriteImages[10]==null)
					spriteImages[10] = Image.createImage("/boss2.png");
					path = "/boss2.bin";
					System.out.println("Init_ememy boss2");
					m_Bomb = new Boss(spriteImages, "koushui.bin", 53, 15, 15);
					m_Bomb.action = 0;
					m_Bomb.enabled = false;
					m_Bomb.damage = 30;
					break;
				}
				case BOSS3: {
					if(spriteImages[11]==null)
					spriteImages[11] = Image.createImage("/boss3.png");
					path = "/boss3.bin";
					break;
				}
				case MACHINE4: {
					if(spriteImages[3]==null)
					spriteImages[3] = Image.createImage("/machine4.png");
					path = "/machine4.bin";
					if(spriteImages[13]==null)//feet
					spriteImages[13] = Image.createImage("/feet.png");
					m_Machine4Fire = new Boss(spriteImages, "/fire.bin", 52, 15, 15);
					m_Machine4Fire.action = 0;
					m_Machine4Fire.enabled = false;
					m_Machine4Fire.damage = 10;
					break;
				}
				case MACHINE_FACTORY1: {
					if(spriteImages[12]==null)
					spriteImages[12] = Image.createImage("/factory.png");
					path = "/factory1.bin";
					System.out.println("Init_ememy  ROBOT_FACTORY1:");
					// A factory brings five disabled walkers with fixed stats; updateFactory
					// releases them during the fight.
					m_Robots = new Boss[5];
					if(spriteImages[0]==null)
						spriteImages[0] = Image.createImage("/machine1.png");
					if(spriteImages[13]==null)//feet
					spriteImages[13] = Image.createImage("/feet.png");
					for (int j = 0; j < GameScreen.m_Robots.length; j++) {
					GameScreen.m_Robots[j] = new Boss(spriteImages, "/machine1.bin",GameScreen.MACHINE1, 20, 20);
					GameScreen.m_Robots[j].action = 1;				
					GameScreen.m_Robots[j].enabled = false;
					GameScreen.m_Robots[j].damage = 10;
					GameScreen.m_Robots[j].reach = 24;
					GameScreen.m_Robots[j].health = 120;
					}
					break;
				}
				case BOX1: {
					path = "/box.bin";
					break;
				}
				}
				// Boxes from the map use the box size and get none of the per-type health, damage
				// or reach below.
				if (stageEnemies[stageIndex][i][0] == BOX1) {
					roles[i + firstSlot] = new Boss(
							spriteImages, path, BOX1,
							ROLE_WIDTH[0], ROLE_HEIGHT[0]);
					
					roles[i + firstSlot].setPosition(stageEnemies[stageIndex][i][2] * TILE_SIZE,
							stageEnemies[stageIndex][i][1] * TILE_SIZE);
				} else {
					// Other types index the tables by type - 1: BOSS1, type 4, gets size 30 by 30,
					// health 320, damage 25 and reach 40.
					roles[i + firstSlot] = new Boss(
							spriteImages, path, stageEnemies[stageIndex][i][0],
							m_width[stageEnemies[stageIndex][i][0] - 1],
							m_height[stageEnemies[stageIndex][i][0] - 1]);
					
					roles[i + firstSlot].setPosition(stageEnemies[stageIndex][i][2] * TILE_SIZE,
							stageEnemies[stageIndex][i][1] * TILE_SIZE);
					if (stageEnemies[stageIndex][i][0] == GameScreen.BOSS3) {
						roles[i + firstSlot].action = 0;
					} else {
						roles[i + firstSlot].action = 1;
					}
					// BOSS2 starts 80 pixels above the map top, and it, BOSS3 and MACHINE2 start
					// in action 0 rather than 1.
					if (stageEnemies[stageIndex][i][0] == GameScreen.BOSS2) {
						roles[i + firstSlot].action = 0;
						roles[i + firstSlot].posY = -80;
					}
					if (stageEnemies[stageIndex][i][0] == GameScreen.MACHINE2) {
						roles[i + firstSlot].action = 0;
					}
					roles[i + firstSlot].health = m_resPower[stageEnemies[stageIndex][i][0] - 1];
					
					roles[i + firstSlot].damage = m_damage[stageEnemies[stageIndex][i][0] - 1];
					roles[i + firstSlot].reach = m_reach[stageEnemies[stageIndex][i][0] - 1];
					System.gc();
					System.out.println("type = " + roles[i + firstSlot].type + " m_width="
							+ roles[i + firstSlot].width + " m_Hight "
							+ roles[i + firstSlot].height);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the dialog window to two rows for the current line: with width 176, a 40-pixel head
	 * and 12-pixel characters, rows hold (176 - 50) / 12 = 10 characters, so a 25-character line
	 * shows its first 20.
	 */
	private final void resetDialogLine() {
		charsPerLine = (screenWidth -( headRects[7][3] + 10)) / charWidth;
		int textLength = dialogTexts[currentLevel - 1][dialogSet][dialogLine].length();
		charStart = 0;
		int charsToDraw = charsPerLine * 2;
		if (charStart + charsToDraw >= textLength) {
			charCount = textLength - charStart;
		} else {
			charCount = charsToDraw;
		}
	}

	/**
	 * Slides the window forward: a 25-character line with a 20-character window shows 20, then the
	 * last 5, then moves to the next line. After the last line it goes to returnState and returns
	 * true; otherwise it returns false.
	 */
	private final boolean advanceDialog() {
		int textLength = dialogTexts[currentLevel - 1][dialogSet][dialogLine].length();
		int charsToDraw = charsPerLine * 2;
		charStart += charCount;
		if (charStart < textLength) {
			int charsLeft = textLength - charStart;
			if (charsLeft > charsToDraw) {
				charCount = charsToDraw;
			} else if (charsLeft <= charsToDraw) {
				charCount = charsLeft;
			}
		} else if (charStart >= textLength) {
			dialogLine++;
			if (dialogLine > dialogTexts[currentLevel - 1][dialogSet].length - 1) {
				charStart = 0;
				dialogLine = 0;
				switch (returnState) {
				// Entering the victory state also starts the victory track once.
				case 16:{
					musicState = 0;
					playMusicTrack(3);
					break;
				}
				}
				keyState = 0;
				gameState = returnState;
				return true;
			}
			resetDialogLine();
		}
		return false;
	}

	/**
	 * Scrolls strings[20] up the middle half of the screen and masks the top and bottom quarters
	 * with black.
	 */
	private final void drawTitleCard(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawScrollText(g, strings[20], 0xFFFFFF, screenWidth - 10, screenWidth >> 1, 5, 3 * screenWidth >> 2);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight >> 2);
		g.fillRect(0, 3 * screenHeight >> 2, screenWidth, (screenHeight >> 2) + 5);
	}

	/**
	 * Drawing order sets overlap: backdrop, tiles, back props, actors, arrow, HUD, then front
	 * props over the HUD, then message and letterbox.
	 */
	private final void drawGameScene(Graphics g) {
		clearBlack(g);
		drawBackground(g);
		drawMap(g);
		drawFrontLayer(g, backBgImage, REGION_BACK_GROUND);
		drawRoles(g);
		drawArrow(g);
		drawHud(g);
		drawFrontLayer(g, frontBgImage, REGION_FRONT_GROUND);
		drawMessage(g);
		drawLetterbox(g);
	}

	/**
	 * A panel six cells wide and six rows tall centred on screen, with entries strings[16] to
	 * strings[19] and the selected one in red.
	 */
	private final void drawPauseMenu(Graphics g) {
		int menuX = (screenWidth >> 1) - 3 * charWidth;
		int menuY = (screenHeight >> 1) - 3 * lineHeight;
		drawPanel(g, menuX, menuY, 6 * charWidth, 6 * lineHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 4; i++) {
			if (i == menuCursor) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.drawString(strings[16 + i], menuX + charWidth, menuY + (i + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Corners come from barRects[0]. TRANS_MIRROR_ROT180 is a vertical flip, and the offsets
	 * compensate because the whole image is transformed.
	 */
	private final void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(x + 4, y, 6 * charWidth - 8, 6 * lineHeight);
		g.setColor(7749632);
		g.drawRoundRect(x + 3, y, width - 7, height - 2, 5, 5);
		g.setColor(12351232);
		g.drawRoundRect(x + 5, y + 2, width - 11, height - 6, 5, 5);
		g.setColor(7749632);
		g.drawRoundRect(x + 7, y + 4, width - 15, height - 10, 5, 5);
		int srcX = barRects[0][1];
		int srcY = barRects[0][2];
		int lw = barRects[0][3];
		int lh = barRects[0][4];
		g.setClip(x, y, lw, lh);
		g.drawImage(uiBarImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y + height - lh, lw, lh);
		g.drawRegion(uiBarImage, 0, 0, uiBarWidth, uiBarHeight, Sprite.TRANS_MIRROR_ROT180, x - srcX, y + height - lh - (uiBarHeight - srcY - lh), Graphics.TOP | Graphics.LEFT);
		g.setClip(x + width - lw, y, lw, lh);
		g.drawRegion(uiBarImage, 0, 0, uiBarWidth, uiBarHeight, Sprite.TRANS_MIRROR, x + width - lw - (uiBarWidth - srcX - lw), y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(x + width - lw, y + height - lh, lw, lh);
		g.drawRegion(uiBarImage, 0, 0, uiBarWidth, uiBarHeight, Sprite.TRANS_ROT180, x + width - lw - (uiBarWidth - srcX - lw),y + height - lh - (uiBarHeight - srcY - lh), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loaded lazily while shown; state 16 drops it after its 20-frame hold.
	 */
	private final void drawVictory(Graphics g) {
		if (victImage == null) {
			try {
				victImage = Image.createImage("/vict.png");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(victImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Loaded lazily while shown; state 17 drops it after its hold.
	 */
	private final void drawEnd(Graphics g) {
		if (endImage == null) {
			try {
				endImage = Image.createImage("/end.png");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(endImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The credits rise 2 pixels per frame until slideY reaches screenHeight - 5 (199 pixels, about
	 * 100 frames), hold 20 frames, then give way to the end image.
	 */
	private final void drawCredits(Graphics g) {
		if (showCredits) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			slideY += 2;
			g.setColor(0xFFFFFF);
			g.drawString(strings[25], screenWidth >> 1, screenHeight + 10 - slideY, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < 4; i++) {
				g.drawString(strings[26 + i], screenWidth >> 1, screenHeight + 10 + (i + 2) * lineHeight - slideY,
						Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString(strings[30], screenWidth >> 1, screenHeight + 10 + 7 * lineHeight - slideY, Graphics.HCENTER | Graphics.TOP);
			if (slideY >= screenHeight - 5) {
				slideY = screenHeight - 5;
				pauseCounter++;
				if (pauseCounter > 20) {
					slideY = 0;
					pauseCounter = 0;
					showCredits = false;
				}
			}
		} else {
			if (endImage == null) {
				try {
					endImage = Image.createImage("/end.png");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(endImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Cuts text into fixed runs of width / charWidth characters and scrolls them up 2 pixels per
	 * frame, wrapping back once slideY passes start plus the text height.
	 */
	private final void drawScrollText(Graphics g, String text, int color, int width, int start, int xPos, int yPos) {
		g.setColor(color);
		int lineWidth = width / charWidth;
		int fullLines = text.length() / lineWidth;
		int remainder = text.length() % lineWidth;
		slideY = (slideY += 2) > start + fullLines * lineHeight ? 0 : slideY;
		for (int i = 0; i < fullLines * lineWidth; i += lineWidth) {
			g.drawSubstring(text, i, lineWidth, xPos, yPos - slideY + (i / lineWidth) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (remainder != 0) {
			// The final partial run is placed at x 5.
			g.drawSubstring(text, fullLines * lineWidth, remainder, 5, yPos - slideY + fullLines * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Eight bands of screenHeight / 8 pixels: when fading in, black bars 2 * frameCounter tall
	 * grow from each band's centre; otherwise the black starts frameCounter down and shrinks by 2
	 * pixels per frame. With 25-pixel bands, frame 5 leaves 15 black pixels per band.
	 */
	private final void drawCurtain(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		for (int i = 0; i < 8; i++) {
			if (fadeIn) {
				g.fillRect(0, (screenHeight >> 3) * i + ((screenHeight >> 3) >> 1) - frameCounter, screenWidth,
						2 * frameCounter);
			} else {
				g.fillRect(0, (screenHeight >> 3) * i + frameCounter, screenWidth,
						(screenHeight >> 3) - 2 * frameCounter);
			}
		}
	}

	/**
	 * Type 1 puts the speaker top left with text at the top; types 2..8 put the head bottom right
	 * with text at the bottom. Any other type draws only the black strips.
	 */
	private final void drawDialogBox(Graphics g) {
		byte dialogType;
		// Black strips three rows tall at top and bottom hold the text.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, 3 * lineHeight);
		g.fillRect(0, screenHeight - 3 * lineHeight, screenWidth, 3 * lineHeight);
		switch (dialogType = dialogTypes[currentLevel - 1][dialogSet][dialogLine]) {
		case 1:
			// speaker 1 is shown at the top left
			g.setClip(3, 10,
					(headRects[dialogHeadRows[dialogType - 1]][3]),
					headRects[dialogHeadRows[dialogType - 1]][4]);
			g.drawImage(headImage, 0 - headRects[dialogHeadRows[dialogType - 1]][1] + 3,
					0 - headRects[dialogHeadRows[dialogType - 1]][2] + 10, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, 3 * lineHeight);
			drawWrappedText(g, dialogTexts[currentLevel - 1][dialogSet][dialogLine], 0xFFFFFF,
					(headRects[dialogHeadRows[dialogType - 1]][3]) + 5, 5);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// The head is clipped to its rectangle 3 pixels from the right and 10 from the bottom,
			// and the sheet is shifted by the rectangle's source x and y so that rectangle lands
			// in the clip.
			g.setClip(screenWidth - (headRects[dialogHeadRows[dialogType - 1]][3]) - 3,
					screenHeight - headRects[dialogHeadRows[dialogType - 1]][4] - 10,
					(headRects[dialogHeadRows[dialogType - 1]][3]),
					headRects[dialogHeadRows[dialogType - 1]][4]);
			g.drawImage(headImage, screenWidth - (headRects[dialogHeadRows[dialogType - 1]][3])
					- headRects[dialogHeadRows[dialogType - 1]][1] - 3,
					screenHeight - headRects[dialogHeadRows[dialogType - 1]][4] - headRects[dialogHeadRows[dialogType
							- 1]][2] - 10,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, screenHeight - 3 * lineHeight, screenWidth, 3 * lineHeight);
			drawWrappedText(g, dialogTexts[currentLevel - 1][dialogSet][dialogLine], 0xFFFFFF, 5,
					screenHeight - 3 * lineHeight + 5);
			break;
		}
	}

	/**
	 * Draws charCount characters from charStart in rows of charsPerLine: 15 characters at 10 per
	 * row give one full row and a row of 5.
	 */
	public final void drawWrappedText(Graphics g, String text, int color, int x, int y) {
		g.setColor(color);

		int fullLines = charCount / charsPerLine;
		int remainder = charCount % charsPerLine;
		int j = charStart;
		for (int i = 0; i < fullLines; i++) {
			g.drawSubstring(text, j, charsPerLine, x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			j += charsPerLine;
		}
		if (remainder != 0) {
			g.drawSubstring(text, j, remainder, x, y + fullLines * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * One play frame: during a stage transition only the hero moves until the timer ends it;
	 * otherwise all roles update, defeated machines may drop boxes, dead machines are removed and
	 * roles is compacted.
	 */
	private final void updateRoles() {
		if (stageTransition) {
			if (transitionTimer > 30) {
				// stageIndex wrapped to 0, so the closing dialog plays and then the victory state
				// follows.
				if (stageIndex == 0) {
					// all stages of the level are cleared
					dialogLine = 0;
					dialogSet = 1;
					resetDialogLine();
					musicState = 0;
					returnState = 16;
					gameState = 13;
					stageTransition = false;
					transitionTimer = 0;
				} else {
					// While the star effect runs the transition waits, stepping the timer back 5
					// so it passes 30 again after it.
					if (m_HeroStar != null && m_HeroStar.enabled) {
						m_HeroStar.updateStar();
						transitionTimer -= 5;
						return;
					}
					System.out.println("freeMemory Pre= " + Runtime.getRuntime().freeMemory());
					// Keeps the hero, drops every other actor and helper, and rebuilds roles sized
					// for the next stage with the hero in slot 0.
					Boss hero = null;
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null && roles[i].type == HERO) {
							hero = roles[i];
						}
					}
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null) {
							roles[i] = null;
						}
					}
					m_Bomb = null;
					if (m_Robots != null) {
						for (int i = 0; i < m_Robots.length; i++) {
							m_Robots[i] = null;
						}
						m_Robots = null;
					}
					if (m_Boxes != null) {
						for (int i = 0; i < m_Boxes.length; i++) {
							m_Boxes[i] = null;
						}
						m_Boxes = null;
					}
					m_Machine3Fire = null;
					m_Machine4Fire = null;
					roles = null;
					System.gc();
					roles = new Boss[1 + stageEnemies[stageIndex].length];
					roles[0] = hero;
					roles[0].action = 0;
					roles[0].frame = 0;
					playerIndex = 0;
					spawnStage(1);
					combatActive = false;
					gameState = 12;
					// The trigger is the midpoint of the old and new right edges: columns 20 and
					// 40 give (480 + 960) / 2 = 720.
					scrollTriggerX = stageInfo[stageIndex - 1][2] * TILE_SIZE + stageInfo[stageIndex][2] * TILE_SIZE >> 1;
					System.out.println("freeMemory Later = " + Runtime.getRuntime().freeMemory());
					stageTransition = false;
					transitionTimer = 0;
				}
			}
			roles[playerIndex].handleKeys();
			roles[playerIndex].updateHero();
			if (m_HeroStar != null && m_HeroStar.enabled) {
				m_HeroStar.updateStar();
				return;
			}
			transitionTimer++;
			return;
		}
		// May start a transition, which the next frame's call handles.
		checkStageCleared();
		try {
			roles[playerIndex].handleKeys();
			roles[playerIndex].updateHero();
			if (m_HeroStar != null && m_HeroStar.enabled) {
				m_HeroStar.updateStar();
			}
			// Enemies update only during combat; boxes update at any time.
			for (int i = 0; i < roles.length; i++) {
				if (roles[i] != null) {
					switch (roles[i].type) {
					case MACHINE1:
					case MACHINE2:
						if (combatActive) {
							roles[i].updateMachine(i);
						}
						break;
					case BOSS1:
						if (combatActive) {
							roles[i].updateBoss1(i);
						}
						break;
					case MACHINE3:
						if (combatActive) {
							roles[i].updateShooter(i);
							if (m_Machine3Fire != null) {
								m_Machine3Fire.updateFire(i);
							}
						}
						break;
					case BOSS2:
						if (combatActive) {
							roles[i].updateBoss2(i);
							m_Bomb.updateSpit(i);
						}
						break;
					case BOSS3:
						if (combatActive) {
							roles[i].updateBoss3(i);
							System.out.println("i= " + i + " type = " + roles[i].type);
						}
						break;
					case MACHINE4:
						if (combatActive) {
							roles[i].updateShooter(i);
							if (m_Machine4Fire != null) {
								m_Machine4Fire.updateFire(i);
							}
						}
						break;
					case MACHINE_FACTORY1:
					case MACHINE_FACTORY2:
						if (combatActive) {
							roles[i].updateFactory(i);
							for (int j = 0; j < m_Robots.length; j++) {
								if (m_Robots[j].enabled) {
									m_Robots[j].updateMachine(j);
								}
								if (m_Boxes[j] != null && m_Boxes[j].enabled) {
									m_Boxes[j].update(j);
								}
							}
						}
						break;
					case BOX1:
						roles[i].updateBox(i);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// defeated machines may drop a box
			for (int i = 0; i < roles.length; i++) {
				if (roles[i] != null) {
					switch (roles[i].type) {
					case MACHINE1:
					case MACHINE2:
					case MACHINE3:
					case MACHINE4:
						if (roles[i].enabled) {
							if (roles[i].action == 5 && roles[i].dropPending) {
								// randomRange(0, 12) <= 4 drops a box 5 times in 12; it lands 20
								// pixels to either side, with a starting action of 2 to 5.
								if (randomRange(0, 12) <= 4) {
									Boss[] drop = new Boss[1];
									int dropX = roles[i].posX;
									int dropY = roles[i].posY;
									drop[0] = new Boss(spriteImages, "/box.bin", BOX1, ROLE_WIDTH[0], ROLE_HEIGHT[0]);
									if (randomRange(0, 4) >= 2) {
										drop[0].setPosition(dropX + 20, dropY);
									} else {
										drop[0].setPosition(dropX - 20, dropY);
									}
									drop[0].action = randomRange(2, 4);
									drop[0].enabled = true;
									// Grows roles by one and puts the new box at the end. Loops
									// already running over roles keep their old length until the
									// next frame.
									Boss[] grown = new Boss[roles.length + 1];
									System.arraycopy(roles, 0, grown, 0, roles.length);
									System.arraycopy(drop, 0, grown, roles.length, 1);
									roles = null;
									roles = new Boss[grown.length];
									System.arraycopy(grown, 0, roles, 0, grown.length);
									grown[0] = null;
								}
								// A machine gets one drop chance, whatever the outcome.
								roles[i].dropPending = false;
							}
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Slot indices of disabled machines; a zero entry means the slot is kept.
		byte[] deadSlots = new byte[roles.length];
		for (int i = 0; i < roles.length; i++) {
			if (roles[i] != null) {
				switch (roles[i].type) {
				case MACHINE1:
				case MACHINE2:
				case MACHINE3:
				case MACHINE4:
					if (!roles[i].enabled) {
						deadSlots[i] = (byte) i;
					}
					break;
				}
			}
		}
		try {
			if (m_Robots != null) {
				if (m_Boxes == null) {
					// Boxes for factory robots are kept in their own array, one per robot, rather
					// than in roles.
					m_Boxes = new LoopingSprite[m_Robots.length];
				}
				for (int i = 0; i < m_Robots.length; i++) {
					if (!m_Robots[i].enabled && m_Robots[i].health <= 0 && m_Robots[i].dropPending) {
						// Each defeated robot drops a box half of the time, and only once.
						if (randomRange(0, 2) == 1) {
							int dropX = m_Robots[i].posX;
							int dropY = m_Robots[i].posY;
							m_Boxes[i] = new LoopingSprite(spriteImages, "/box.bin", BOX1, ROLE_WIDTH[0], ROLE_HEIGHT[0]);
							if (randomRange(0, 4) >= 2) {
								m_Boxes[i].setPosition(dropX + 20, dropY);
							} else {
								m_Boxes[i].setPosition(dropX - 20, dropY);
							}
							m_Boxes[i].action = randomRange(2, 4);
							m_Boxes[i].enabled = true;
						}
						m_Robots[i].dropPending = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int removed = 0;
		boolean anyRemoved = false;
		for (int i = 0; i < deadSlots.length; i++) {
			if (deadSlots[i] != 0 && randomRange(0, 2) <= 4) {
				anyRemoved = true;
				removed++;
				roles[deadSlots[i]] = null;
				System.gc();
			}
		}
		// Compacts roles so it has no null gaps. The hero can move to another index, so
		// playerIndex is recomputed from the new order.
		if (anyRemoved) {
			Boss[] remaining = new Boss[roles.length - removed];
			int n = 0;
			for (int i = 0; i < roles.length; i++) {
				if (roles[i] != null) {
					remaining[n] = roles[i];
					n++;
				}
			}
			roles = null;
			roles = new Boss[remaining.length];
			for (int i = 0; i < roles.length; i++) {
				roles[i] = remaining[i];
				if (roles[i].type == HERO) {
					playerIndex = i;
				}
			}
		}
	}

	/**
	 * Sorts roles and robots by posY so actors lower on screen draw later and overlap those above;
	 * the hero's slot moves, so playerIndex is refreshed while drawing.
	 */
	private final void drawRoles(Graphics g) {
		Boss tempRole = null;
		for (int i = 0; i < roles.length - 1; i++) {
			for (int j = i + 1; j < roles.length; j++) {
				if (roles[i] != null) {
					if (roles[i].posY > roles[j].posY) {
						tempRole = roles[i];
						roles[i] = roles[j];
						roles[j] = tempRole;
					}
				}
			}
		}
		Boss temper = null;
			if (m_Robots != null)
				for (int i = 0; i < m_Robots.length - 1; i++)
					for (int j = i + 1; j < m_Robots.length; j++) {
						if (m_Robots[i] != null)
							if (m_Robots[i].posY > m_Robots[j].posY) {
								temper = m_Robots[i];
								m_Robots[i] = m_Robots[j];
								m_Robots[j] = temper;
							}
					}

		if (roles != null)
			for (int i = 0; i < roles.length; i++) {
				try {
					if (roles[i] == null)
						continue;
					// Enemies and their helpers draw only during combat, the hero and boxes at any
					// time.
					switch (roles[i].type) {
					case GameScreen.HERO:
						roles[i].paint(g);
						if ((GameScreen.m_HeroStar != null)
								&& GameScreen.m_HeroStar.enabled)
							GameScreen.m_HeroStar.paint(g);
						GameScreen.playerIndex = i;
						break;
					case GameScreen.MACHINE1:
					case GameScreen.MACHINE2:
					case GameScreen.BOSS1:
						if (GameScreen.combatActive) {
							roles[i].paint(g);
						}
						break;
					case GameScreen.MACHINE3:
					case GameScreen.BOSS3:
						if (GameScreen.combatActive) {
							if (roles[i] != null)
								roles[i].paint(g);
							if (GameScreen.m_Machine3Fire != null)
								GameScreen.m_Machine3Fire.paint(g);
						}
						break;
					case GameScreen.BOSS2:
						if (GameScreen.combatActive) {
							roles[i].paint(g);
							if (GameScreen.m_Bomb != null) {
								GameScreen.m_Bomb.paint(g);
							}
						}
						break;
					case GameScreen.MACHINE4:
						if (GameScreen.combatActive) {
							if (roles[i] != null)
								roles[i].paint(g);
							if (GameScreen.m_Machine4Fire != null)
								GameScreen.m_Machine4Fire.paint(g);
						}
						break;
					case GameScreen.MACHINE_FACTORY1:
					case GameScreen.MACHINE_FACTORY2:
						if (GameScreen.combatActive) {
							roles[i].paint(g);
							if ((GameScreen.m_Robots != null)) {
								for (int j = 0; j < GameScreen.m_Robots.length; j++) {
									if (GameScreen.m_Robots[j].enabled) {
										GameScreen.m_Robots[j].paint(g);
									}
									if ((GameScreen.m_Boxes[j] != null)
											&& GameScreen.m_Boxes[j].enabled)
										GameScreen.m_Boxes[j].paint(g);
								}
							}
						}
						break;
					case BOX1:
						if (roles[i] == null)
							break;
						roles[i].paint(g);
						break;
					default:
						break;
					}
	
				} catch (final Exception e) {
					System.out.println("m_Role[i].i= " + i + " m_type = "
							+ roles[i].type + "m_Role.length= "
							+ roles.length + " m_Role[i].action= "
							+ roles[i].action
							+ "m_Role[i].currentFrame = " + roles[i].frame);
					e.printStackTrace();
				}
			}// end for

	}

	/**
	 * Shown only while combat is off, prompting the player to move on.
	 */
	private final void drawArrow(Graphics g) {
		if (!combatActive) {
			arrowFrame = ++arrowFrame % 4;
			g.setClip(0, 0, screenWidth, screenHeight);
			if (arrowFrame == 0) {
				g.drawImage(arrowImage, screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(arrowImage, 3 + (screenWidth >> 1), screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Tiles the backdrop across the view: with bgWidth 100 and cameraX 300 on a 176-wide screen it
	 * draws copies 3 and 4 at x 0 and 100.
	 */
	private final void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int startTile = cameraX / mapBgWidth;
		int endTile = (cameraX + screenWidth) / mapBgWidth + 1;
		for (int i = startTile; i < endTile; i++) {
			int screenX = i * mapBgWidth + drawOffsetX - cameraX;
			g.drawImage(mapBackground, screenX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Each prop of the matching type is drawn bottom-centred on its tile: front props at the
	 * tile's bottom edge, back props at its top edge, clipped to the image's size.
	 */
	private final void drawFrontLayer(Graphics g, Image img, int type) {
		if (mapTriggers != null) {
			int count = mapTriggers.length;
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			
			for (int i = 0; i < count; i++) {
				if (mapTriggers[i][0] == type) {
					int posX = mapTriggers[i][2] * TILE_SIZE + HALF_TILE + drawOffsetX
					- cameraX;
					int posY = (mapTriggers[i][1] + 1) * TILE_SIZE + drawOffsetY
					+ hudOffset - cameraY;
					if (type == REGION_BACK_GROUND)
					posY = mapTriggers[i][1] * TILE_SIZE + drawOffsetY + hudOffset
					- cameraY;
					
					g.setClip(posX - (imgWidth >> 1), posY - imgHeight, imgWidth,
					imgHeight);
					g.drawImage(img, posX, posY, Graphics.HCENTER | Graphics.BOTTOM);
					
					
				}
			}
		}
	}

	/**
	 * Draws only the visible tiles plus one extra row and column for partly shown tiles, clamped
	 * to the map edge.
	 */
	private final void drawMap(Graphics g) {
		tileOffsetX = cameraX % TILE_SIZE;
		tileOffsetY = cameraY % TILE_SIZE;
		firstTileX = cameraX / TILE_SIZE;
		firstTileY = cameraY / TILE_SIZE;
		lastTileX = (cameraX + screenWidth) / TILE_SIZE > mapTilesWide - 1 ? mapTilesWide - 1
				: (cameraX + screenWidth) / TILE_SIZE;
		lastTileY = (cameraY + screenHeight) / TILE_SIZE > mapTilesHigh - 1 ? mapTilesHigh - 1
				: (cameraY + screenHeight) / TILE_SIZE;
		lastTileX = ++lastTileX == mapTilesWide ? mapTilesWide - 1 : lastTileX;
		lastTileY = ++lastTileY == mapTilesHigh ? mapTilesHigh - 1 : lastTileY;
		for (int i = firstTileY; i <= lastTileY; i++) {
			for (int j = firstTileX; j <= lastTileX; j++) {
				if (mapTileIds[i][j] != 0) {
					int tilePosX = (j - firstTileX) * TILE_SIZE - tileOffsetX + drawOffsetX;
					int tilePosY = (i - firstTileY) * TILE_SIZE - tileOffsetY + drawOffsetY
					+ hudOffset;
					g.setClip(tilePosX, tilePosY, TILE_SIZE, TILE_SIZE);
					// Ids are 1-based over a four-wide tileset: id 6 comes from column 1, row 1,
					// so the sheet is offset by 24 pixels each way.
					int col = (mapTileIds[i][j] - 1) % 4;
					int row = (mapTileIds[i][j] - 1) / 4;
					
					g.drawImage(mapTiles, tilePosX - col * TILE_SIZE,
					tilePosY - row * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Drops all per-level actors, stage tables and level images so the next level or the title
	 * starts from empty; map images and title images are not touched.
	 */
	private final void resetStage() {
		stageInfo = null;
		stageEnemies = null;
		stageIndex = 0;
		stageTransition = false;
		transitionTimer = 0;
		combatActive = false;
		playerTileY = 0;
		playerTileX = 0;
		roles = null;
		m_Robots = null;
		m_Boxes = null;
		m_Machine3Fire = null;
		m_Machine4Fire = null;
		m_HeroStar = null;
		m_Bomb = null;
		for (int i = 0; i < spriteImages.length; i++) {
			if (spriteImages[i] != null) {
				spriteImages[i] = null;
			}
		}
		arrowImage = null;
		uiBarImage = null;
		headImage = null;
		System.gc();
	}

	/**
	 * File layout: width and height bytes, four flagged layers (the second kept as tile ids), then
	 * if the next byte is 1, stage data: stage count with three bytes each, one skipped byte, hero
	 * row and column, enemy records per stage and prop records.
	 */
	private final void loadMap(int level) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Map" + level + ".bin"));
			int width = dis.read();
			mapTilesWide = width;
			int height = dis.read();
			mapTilesHigh = height;
			int size = width * height;
			readLayer(dis, size, width, height);
			mapTileIds = readLayer(dis, size, width, height);
			readLayer(dis, size, width, height);
			readLayer(dis, size, width, height);
			if (dis.read() == 1) {
				int stageCount = dis.read();
				stageInfo = new byte[stageCount][3];
				for (int i = 0; i < stageCount; i++) {
					for (int j = 0; j < 3; j++) {
						stageInfo[i][j] = (byte) dis.read();
					}
				}
				scrollMinX = 0;
				// The first stage opens from 0 to its right edge, and combat triggers at half of
				// it: edge column 30 gives 720 and a trigger at 360.
				scrollMaxX = stageInfo[stageIndex][2] * TILE_SIZE;
				scrollTriggerX = scrollMinX + scrollMaxX >> 1;
				dis.read();
				playerTileY = dis.read();
				playerTileX = dis.read();
				stageEnemies = new byte[stageCount][][];
				for (int i = 0; i < stageCount; i++) {
					int enemyCount = dis.read();
					stageEnemies[i] = new byte[enemyCount][3];
					for (int j = 0; j < enemyCount; j++) {
						for (int k = 0; k < 3; k++) {
							stageEnemies[i][j][k] = (byte) dis.read();
						}
					}
				}
				int triggerCount = dis.read();
				mapTriggers = new byte[triggerCount][3];
				for (int i = 0; i < triggerCount; i++) {
					for (int j = 0; j < 3; j++) {
						mapTriggers[i][j] = (byte) dis.read();
					}
				}
				// Sized for the hero plus stage 0's enemies, matching spawnStage(1).
				roles = new Boss[1 + stageEnemies[0].length];
			}
			mapPixelHeight = mapTilesHigh * TILE_SIZE;
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads width * height bytes in row-major order when the flag is 1; otherwise, or on error, it
	 * returns null.
	 */
	private byte[][] readLayer(DataInputStream dis, int size, int width, int height) {
		try {
			// a layer is present only when its flag byte is 1
			if (dis.read() == 1) {
				byte[][] layer = new byte[height][width];
				for (int i = 0; i < size; i++) {
					int row = i / width;
					int col = i % width;
					layer[row][col] = dis.readByte();
				}
				return layer;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Clamps the hero inside the limits, then centres the camera on it where possible: with width
	 * 176 and limits 0 to 720, hero x 50 gives camera 0, 400 gives 312 and 700 gives 544.
	 */
	private final void scrollCamera(int minX, int maxX) {
		FrameSprite hero = roles[playerIndex];
		hero.posX = hero.posX < minX ? minX : hero.posX;
		hero.posX = hero.posX > maxX - TILE_SIZE ? maxX - TILE_SIZE : hero.posX;
		hero.posY = hero.posY < 0 ? 0 : hero.posY;
		hero.posY = hero.posY > mapPixelHeight - TILE_SIZE ? mapPixelHeight - TILE_SIZE : hero.posY;
		if (hero.posX < (screenWidth >> 1) + minX) {
			cameraX = minX;
		} else if (hero.posX >= (screenWidth >> 1) + minX && hero.posX <= maxX - (screenWidth >> 1)) {
			cameraX = hero.posX - (screenWidth >> 1);
		} else if (hero.posX > maxX - (screenWidth >> 1)) {
			cameraX = maxX - screenWidth;
		}
		// A map no taller than the screen never scrolls vertically.
		if (mapPixelHeight <= screenHeight) {
			cameraY = 0;
			return;
		}
		if (hero.posY < screenHeight >> 1) {
			cameraY = 0;
			return;
		}
		if (hero.posY >= screenHeight >> 1 && hero.posY <= mapPixelHeight - (screenHeight >> 1)) {
			cameraY = hero.posY - (screenHeight >> 1);
			return;
		}
		if (hero.posY > mapPixelHeight - (screenHeight >> 1)) {
			cameraY = mapPixelHeight - screenHeight;
		}
	}

	/**
	 * Once the hero is half a screen past the previous stage's edge, that edge becomes the left
	 * limit, so the player can't walk back.
	 */
	private final void updateScrollBounds() {
		try {
			if (stageIndex > 0
					&& roles[playerIndex].posX >= stageInfo[stageIndex - 1][2] * TILE_SIZE + (screenWidth >> 1)) {
				scrollMinX = stageInfo[stageIndex - 1][2] * TILE_SIZE;
			}
			if (!combatActive && roles[playerIndex].posX > scrollTriggerX) {
				combatActive = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false while any enemy, robot or the star is active; otherwise moves to the next
	 * stage, wrapping to 0 after the last, starts a transition and returns true.
	 */
	public final boolean checkStageCleared() {
		for (int i = 0; i < roles.length; i++) {
			if (roles[i] != null) {
				switch (roles[i].type) {
				case MACHINE1:
				case MACHINE2:
				case BOSS1:
				case MACHINE3:
				case BOSS2:
				case BOSS3:
				case MACHINE4:
				case MACHINE_FACTORY1:
				case MACHINE_FACTORY2:
				case 11:
				case 12:
				case 14:
					if (roles[i].enabled) {
						return false;
					}
					break;
				}
			}
		}
		if (m_Robots != null) {
			System.out.println("m_FactMach1 return  front");
			for (int i = 0; i < m_Robots.length; i++) {
				if (m_Robots[i].enabled) {
					System.out.println("m_FactMach1 return ");
					return false;
				}
			}
		}
		if (m_HeroStar != null && m_HeroStar.enabled) {
			return false;
		}
		stageIndex++;
		combatActive = false;
		if (stageIndex > stageEnemies.length - 1) {
			stageIndex = 0;
			stageTransition = true;
		} else {
			stageTransition = true;
		}
		return true;
	}

	/**
	 * Pushes the right limit out 12 pixels per frame until it is half a screen past the hero, then
	 * sets it to the new stage's edge and resumes play.
	 */
	private final void advanceScroll() {
		scrollMaxX += 12;
		if (scrollMaxX >= roles[playerIndex].posX + (screenWidth >> 1)) {
			scrollMaxX = stageInfo[stageIndex][2] * TILE_SIZE;
			gameState = 10;
		}
	}

	/**
	 * The player's head, health and energy bars sit at the top left; fills are clipped to the
	 * value's share of the bar, so health 100 of 200 on a 60-pixel fill shows 30 pixels.
	 */
	private final void drawHud(Graphics g) {	
		int hudY = drawOffsetY;

		if (roles[playerIndex] != null) {
			g.setClip(0, hudY, headRects[7][3], headRects[7][4]);
			g.drawImage(headImage, 0 - headRects[7][1], hudY - headRects[7][2],
					Graphics.TOP | Graphics.LEFT);
			// health
			g.setClip(0 + headRects[7][3], hudY + 5, barRects[3][3], barRects[3][4]);
			g.drawImage(uiBarImage, 0 + headRects[7][3] - barRects[3][1], hudY + 5 - barRects[3][2], Graphics.TOP | Graphics.LEFT);

			g.setClip(0 + headRects[7][3] + 5, hudY + 5,
					(roles[playerIndex].health * barRects[4][3]) / m_resPower[0],
					barRects[4][4]);
			g.drawImage(uiBarImage, 0 + headRects[7][3] - barRects[4][1] + 5, hudY + 5 - barRects[4][2], Graphics.TOP | Graphics.LEFT);
			// energy
			g.setClip(0 + headRects[7][3], hudY + 15, barRects[3][3], barRects[3][4]);
			g.drawImage(uiBarImage, 0 + headRects[7][3] - barRects[3][1], hudY + 15 - barRects[3][2], Graphics.TOP | Graphics.LEFT);

			// Energy is scaled against a fixed maximum of 200.
			g.setClip(0 + headRects[7][3] + 5, hudY + 15,
					(roles[playerIndex].energy * barRects[5][3]) / 200, barRects[5][4]);
			g.drawImage(uiBarImage, 0 + headRects[7][3] - barRects[5][1] + 5, hudY + 15 - barRects[5][2],Graphics.TOP | Graphics.LEFT);
		}
		// The enemy bar shows the last enabled enemy found in action 3, or action 2 for factories.
		// Robots are checked after roles and win ties.
		if (roles != null) {
			boolean showEnemyBar = false;
			int headIndex = 0;
			int enemyHealth = 0;
			int enemyMaxHealth = 0;
			for (int i = 0; i < roles.length; i++) {
				if (roles[i] != null && roles[i].enabled) {
					switch (roles[i].type) {
					case GameScreen.MACHINE1:
						if (roles[i].action == 3) {
							headIndex = 3;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[1];
							showEnemyBar = true;
						}
						break;
					case GameScreen.MACHINE2:
						if (roles[i].action == 3) {
							headIndex = 4;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[2];
							showEnemyBar = true;
						}
						break;
					case GameScreen.BOSS1:
						if (roles[i].action == 3) {
							headIndex = 0;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[3];
							showEnemyBar = true;
						}
						break;
					case GameScreen.MACHINE3: {
						if (roles[i].action == 3) {
							headIndex = 5;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[4];
							showEnemyBar = true;
						}
						break;
					}
					case GameScreen.BOSS2: {
						if (roles[i].action == 3) {

							headIndex = 1;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[5];
							showEnemyBar = true;
						}
						break;
					}
					case GameScreen.BOSS3: {
						if (roles[i].action == 3) {
							headIndex = 2;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[6];
							showEnemyBar = true;
						}
						break;
					}
					case GameScreen.MACHINE4: {
						if (roles[i].action == 3) {
							headIndex = 6;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[7];
							showEnemyBar = true;
						}
						break;
					}
					case GameScreen.MACHINE_FACTORY1: {
						if (roles[i].action == 2) {
							headIndex = 3;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[8];
							showEnemyBar = true;
						}
						break;
					}
					case GameScreen.MACHINE_FACTORY2: {

						if (roles[i].action == 2) {
							headIndex = 5;
							enemyHealth = roles[i].health;
							enemyMaxHealth = GameScreen.m_resPower[9];
							showEnemyBar = true;
						}
						break;
					}

					default: {
						break;
					}
					}
				}
			}// end for m_Role

			if (m_Robots != null)
				for (int i = 0; i < m_Robots.length; i++) {
					switch (m_Robots[i].type) {
					case GameScreen.MACHINE1: {
						if (m_Robots[i].action == 3) {
							headIndex = 3;
							enemyHealth = m_Robots[i].health;
							enemyMaxHealth = GameScreen.m_resPower[1];
							showEnemyBar = true;
						}
						break;
					}

					case GameScreen.MACHINE3: {
						if (m_Robots[i].action == 3) {
							headIndex = 5;
							enemyHealth = m_Robots[i].health;
							enemyMaxHealth = GameScreen.m_resPower[4];
							showEnemyBar = true;
						}
						break;
					}

					default: {
						break;
					}
					}
				}

			// enemy head and health bar at the top right
			if (showEnemyBar) {
				g.setClip(screenWidth - headRects[headIndex][3], hudY,
				headRects[headIndex][3], headRects[headIndex][4]);
				g.drawImage(headImage, screenWidth - headRects[headIndex][3]
				- headRects[headIndex][1], hudY - headRects[headIndex][2],
				Graphics.TOP | Graphics.LEFT);		
				g.setClip(screenWidth - headRects[headIndex][3] - barRects[3][3], hudY + 5,
				barRects[3][3], barRects[3][4]);
				g.drawImage(uiBarImage, screenWidth - headRects[headIndex][3]
				- barRects[3][3] - barRects[3][1], hudY + 5
				- barRects[3][2], Graphics.TOP | Graphics.LEFT);
				// The enemy fill is right-aligned so it empties away from the head: a 60-pixel
				// fill at 160 of 320 shows its right 30 pixels.
				g.setClip(
				screenWidth - headRects[headIndex][3] - barRects[3][3] + 5
				+ barRects[4][3] - barRects[4][3] * enemyHealth / enemyMaxHealth,
				hudY + 5, barRects[4][3] * enemyHealth / enemyMaxHealth, barRects[4][4]);
				g.drawImage(uiBarImage, screenWidth - headRects[headIndex][3]
				- barRects[3][3] - barRects[4][1] + 5, hudY + 5
				- barRects[4][2], Graphics.TOP | Graphics.LEFT);
			}
		}// end if(m_Role != null)

	}

	/**
	 * Shows the message for 50 frames, about 4 seconds, centred at (screenHeight - lineHeight) /
	 * 2.
	 */
	private final void drawMessage(Graphics g) {
		if (showMessage) {
			messageTimer++;
			if (messageTimer > 50) {
				messageTimer = 0;
				showMessage = false;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(255);
			g.drawString(strings[messageIndex], screenWidth >> 1, screenHeight - lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Covers bands of drawOffsetY pixels at the top and bottom.
	 */
	private final void drawLetterbox(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, drawOffsetY);
		g.fillRect(0, screenHeight - drawOffsetY, screenWidth, drawOffsetY);
	}

	/**
	 * Record 1 holds one byte, the highest level reached; it is written when the store is empty
	 * and only raised afterwards.
	 */
	private final void saveProgress() {
		try {
		byte[] bytes = { currentLevel };
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
		if (rs.getNumRecords() == 0) {
		rs.addRecord(bytes, 0, bytes.length);
		} else {
		byte[] bc = rs.getRecord(1);
		if (bc[0] < currentLevel) {
		rs.setRecord(1, bytes, 0, bytes.length);
		}
		}
		rs.closeRecordStore();
		} catch (final Exception e) {
		e.printStackTrace();
		}
		}

	/**
	 * On first use the store is created with the current level, so maxLevel then starts at that
	 * level.
	 */
	private final void loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() == 0) {
			byte[] bytes = { currentLevel };
			rs.addRecord(bytes, 0, bytes.length);
		}
		maxLevel = rs.getRecord(1)[0];
		rs.closeRecordStore();
	} catch (final Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * num is a span, not an upper bound: randomRange(2, 4) yields 2..5.
	 */
	private final int randomRange(int begin, int num) {
		// For example randomRange(0, 12) gives 0 to 11 and randomRange(0, 2) gives 0 or 1.
		return begin + Math.abs(random.nextInt()) % num;
	}
	

}// end GameScreen
