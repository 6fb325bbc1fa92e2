import javax.microedition.lcdui.Image;

/**
 * Controls a frame sprite for which actions should be looped by default.
 *
 */public final class LoopingSprite
	extends FrameSprite {

	/**
	 * Advance the animation by 1 frame.
	 */
	public final void update(int index) {
		if (enabled) {
			// Actions outside 0 to 5 never advance.
			switch (action) {
			/* Looping actions. */
				case 0:
				case 2:
				case 3:
				case 4:
				case 5:
				frame++;
				// An action with no frames throws here.
				frame %= frames[action].length;
				break;

				/* Plays once, then switches to a random action from 2 to 5. */
				case 1:
					// After action 1's last frame, a random action from 2 to 5 starts at frame 0.
					if (++frame == frames[action].length) {
						frame = 0;
						action = randomRange(2, 4);
					}
					frame %= frames[action].length;
					break;
			}
		}
	}


	public LoopingSprite(Image[] imgs, String desc, int type, int width, int height) {
		super(imgs, desc, type, width, height);
	}
}
