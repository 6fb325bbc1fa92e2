import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite made of actions, each a list of frames built from image regions,
 * loaded from a binary description file.
 */
public class FrameSprite {

	public boolean	mirrored	= false;

	public int		type		= 0;

	public int		width		= 0;

	public int		height		= 0;

	public int		posX		= 0;

	public int		posY		= 0;

	public int		action		= 0;

	public int		frame		= 0;

	public boolean	enabled		= true;

	/**
	 * Textures for this character.
	 */
	public Image[]	images		= null;

	/**
	 * Shared by all sprites. Each image has five shorts per block, and paint reads entries 1 to 4
	 * as source x, y, width and height, so block 2 uses entries 11 to 14.
	 */
	public static short[][]	regions		= null;

	/**
	 * Array holding the width and height of all actions.
	 */
	public int[]		actionSizes		= null;

	/**
	 * Array of frames.
	 */
	public short[][][]	frames		= null;

	/**
	 * Logical centers of all frames.
	 */
	public short[][]	anchors		= null;

	public FrameSprite(Image[] imgs, String desc, int type, int width, int height) {
		this.images = imgs;
		this.type = type;
		this.width = width;
		this.height = height;
		loadData(desc);
	}

	/**
	 * Generate a random number in the range [begin, begin + num [.
	 *
	 * @param begin
	 *            Start offset.
	 * @param num
	 *            Range.
	 * @return Generated number.
	 */
	public final int randomRange(int begin, int num) {
		// num must be positive, or the modulo throws; randomRange(2, 4) yields 2 to 5.
		return begin + (Math.abs(GameScreen.random.nextInt()) % num);
	}

	/**
	 * Every value is one byte. The file holds the action count, then per action its frame count,
	 * width and height, then per frame its part count, six anchor values and five values per part.
	 * Any exception is only printed, leaving the arrays null or partly filled.
	 */
	public final void loadData(String desc) {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(desc));
			// Read the number of actions.
			int actionslen = is.read();

			// Width and height of action a sit at 2a and 2a+1, so three actions need six entries.
			actionSizes = new int[actionslen * 2];
			frames = new short[actionslen][][];
			anchors = new short[actionslen][];

			for (int i = 0; i < actionslen; i++) {
				int framelen = is.read();

				actionSizes[i * 2 + 0] = is.read();
				actionSizes[i * 2 + 1] = is.read();

				frames[i] = new short[framelen][];
				// Six values per frame; paint uses only the first two, as anchor x and y.
				anchors[i] = new short[framelen * 6];

				for (int x = 0; x < framelen; x++) {
					// Read the number of sub-parts for each frame.
					int sublen = is.read();
					// The frame's six anchor values.
					for (int k = 0; k < 6; ++k) {
						anchors[i][x * 6 + k] = (short)is.read();
					}

					// Five values per part: image index, region index, x, y and transform.
					frames[i][x] = new short[sublen * 5];

					for (int k = 0; k < sublen * 5; k += 5) {
						frames[i][x][k + 0] = (short)is.read();
						frames[i][x][k + 1] = (short)is.read();
						frames[i][x][k + 2] = (short)is.read();
						frames[i][x][k + 3] = (short)is.read();
						frames[i][x][k + 4] = (short)is.read();
					}
				}
			}
			is.close();
		}
		catch (Exception e) {
			System.out.println("type=" + type);
			e.printStackTrace();
		}
	}

	/**
	 * action and frame must index a loaded frame. A part that throws is printed and skipped while
	 * the others still draw.
	 */
	public final void paint(Graphics g) {
		if (enabled) {
			 for (int i = 0; i < frames[action][frame].length; i += 5) {
				 // Each sub-part: image index, region index, x, y, transform.
				
				 int picIndex;
				 int blockIndex;
				 picIndex = frames[action][frame][i + 0];
				 blockIndex = frames[action][frame][i + 1];
				 try {
					 // Fetch sub-part data.
					 int primPartS = regions[picIndex][(5 * blockIndex) + 1];
					 int primPartT = regions[picIndex][(5 * blockIndex) + 2];
					 int primWidth = regions[picIndex][(5 * blockIndex) + 3];
					 int primHeight = regions[picIndex][(5 * blockIndex) + 4];
	
					 /*
					  * Sub-part destination in the world. Subtract horizontal and vertical
					  * center offsets so that the anchor point actually translates into a position
					  * update.
					  */
					 int primPartX = (posX + (frames[action][frame][i + 2] - anchors[action][frame * 6]))
							 + GameScreen.drawOffsetX - GameScreen.cameraX;
					 // With posX 100, part x 10, anchor x 20, camera 50 and zero draw offset, the
					 // part's left edge lands at 40; y follows the same rule.
					 int primPartY = (posY + (frames[action][frame][i + 3] - anchors[action][frame * 6 + 1]))
							 + GameScreen.drawOffsetY - GameScreen.cameraY + GameScreen.hudOffset + 6;
					 int flipType = frames[action][frame][i + 4];
	
					 // Mirror horizontally within the action's width.
					 if (mirrored) {
						 // Horizontal center.
						 int xc = actionSizes[(action * 2) + 0] - anchors[action][frame * 6];
						 // Reflects the part about the anchor. With width 40, anchor 20, part x 5
						 // and part width 10, xc is 20 and origw 25, so the part spans posX+5 to
						 // posX+15 instead of posX-15 to posX-5.
						 int origw = 0;
						 // File codes are Sprite transform constants, and each is replaced by its
						 // horizontally mirrored counterpart. Codes 4 to 7 turn the region a
						 // quarter turn, so its drawn width is the region height.
						 switch (flipType) {
						 case Sprite.TRANS_NONE:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primWidth;
							 flipType = Sprite.TRANS_MIRROR;
							 break;
						 case Sprite.TRANS_MIRROR_ROT180:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primWidth;
							 flipType = Sprite.TRANS_ROT180;
							 break;
						 case Sprite.TRANS_MIRROR:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primWidth;
							 flipType = Sprite.TRANS_NONE;
							 break;
						 case Sprite.TRANS_ROT180:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primWidth;
							 flipType = Sprite.TRANS_MIRROR_ROT180;
							 break;
						 case Sprite.TRANS_MIRROR_ROT270:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primHeight;
							 flipType = Sprite.TRANS_ROT90;
							 break;
						 case Sprite.TRANS_ROT90:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primHeight;
							 flipType = Sprite.TRANS_MIRROR_ROT270;
							 break;
						 case Sprite.TRANS_ROT270:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primHeight;
							 flipType = Sprite.TRANS_MIRROR_ROT90;
							 break;
						 case Sprite.TRANS_MIRROR_ROT90:
							 origw = actionSizes[(action * 2) + 0] - frames[action][frame][i + 2] - primHeight;
							 flipType = Sprite.TRANS_ROT270;
							 break;
						 }
						 primPartX = (posX + origw - xc) + GameScreen.drawOffsetX - GameScreen.cameraX;
					 }
	
					 // The clip matches the drawn rectangle and stays set after paint returns.
					 switch (flipType) {
					 case Sprite.TRANS_NONE:
					 case Sprite.TRANS_MIRROR_ROT180:
					 case Sprite.TRANS_MIRROR:
					 case Sprite.TRANS_ROT180:
						 g.setClip(primPartX, primPartY, primWidth, primHeight);
						 break;
					 case Sprite.TRANS_MIRROR_ROT270:
					 case Sprite.TRANS_ROT90:
					 case Sprite.TRANS_ROT270:
					 case Sprite.TRANS_MIRROR_ROT90:
						 // Rotated parts swap width and height.
						 g.setClip(primPartX, primPartY, primHeight, primWidth);
						 break;
					 }
					 g.drawRegion(images[picIndex], primPartS, primPartT, primWidth, primHeight, flipType, primPartX,
						 primPartY, Graphics.TOP | Graphics.LEFT);
				 }
				 catch (Exception e) {
					 e.printStackTrace();
					 System.out.println("picIndex =" + picIndex + " blockIndex=" + blockIndex + " m_type=" + type);
				}
			}
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

}
