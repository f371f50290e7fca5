import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Key state by id: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key, 7 the
 * debug key, 9/11/13/14 the diagonals up-left, up-right, down-left, down-right (keys 1, 3, 7, 9).
 * A press counts for the next frame; held keys stay set until released.
 */
public final class KeyPoller {

	public static AppController canvas;

	public static final Random random = new Random();

	private static int held;
	private static int latched;
	private static int pressed;
	private static int frameHeld;

	private static int keyId(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			return 0;
		case Canvas.KEY_NUM8:
			return 1;
		case Canvas.KEY_NUM4:
			return 2;
		case Canvas.KEY_NUM6:
			return 3;
		case Canvas.KEY_NUM5:
			return 4;
		case -6:
			return 5;
		case -7:
			return 6;
		case Canvas.KEY_STAR:
			return 7;
		case Canvas.KEY_NUM1:
			return 9;
		case Canvas.KEY_NUM3:
			return 11;
		case Canvas.KEY_NUM7:
			return 13;
		case Canvas.KEY_NUM9:
			return 14;
		}
		try {
			switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				return 0;
			case Canvas.DOWN:
				return 1;
			case Canvas.LEFT:
				return 2;
			case Canvas.RIGHT:
				return 3;
			case Canvas.FIRE:
				return 4;
			}
		} catch (Exception e) {
		}
		return -1;
	}

	public static synchronized void keyChanged(int keyCode, boolean down) {
		int id = keyId(keyCode);
		if (id >= 0) {
			if (down) {
				held |= 1 << id;
				latched |= 1 << id;
			} else {
				held &= ~(1 << id);
			}
		}
	}

	/**
	 * Starts a frame: the presses since the last frame become this frame's new presses, and the
	 * keys held now are the frame's held keys, so a key going down mid-frame counts from the next.
	 */
	public static synchronized void nextFrame() {
		pressed = latched;
		latched = 0;
		frameHeld = held;
	}

	/**
	 * consume true: a new press this frame, which is then used up. false: the key was held at the
	 * frame's start or was pressed this frame.
	 */
	public static synchronized boolean isPressed(byte id, boolean consume) {
		int bit = 1 << id;
		boolean isDown = (((consume ? 0 : frameHeld) | pressed) & bit) != 0;
		if (consume) {
			pressed &= ~bit;
		}
		return isDown;
	}

	/**
	 * Drops all presses, held keys too: they must be pressed again to count.
	 */
	public static synchronized void clearKeys() {
		latched = 0;
		pressed = 0;
		held = 0;
		frameHeld = 0;
	}

	/**
	 * 0 to n - 1, and 0 when n is 0 or less.
	 */
	public static int nextRandom(int n) {
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}
}
