import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas and the loop. The state number drives everything: 20-44 go to OverlayPanel,
 * 50-69 to SketchScreen, and the front end is here: 70 the main menu (83 from the sketch states),
 * 75 stage select, 1 the quest's course screen. 100 goes straight on to
 * BackgroundPainter.nextState.
 */
public final class AppController extends Canvas implements Runnable {

	public static int state;
	/**
	 * Holds the state that setState left. Redirects resolve first, so neither 100 nor 83 is ever
	 * stored here or in state.
	 */
	public static int backState;
	public static long stateStart;
	public static long pausedTotal;
	public static int frameCount;
	/**
	 * Unlike frameCount, this is never reset, so the & 3 wobble of the arrows carries on across
	 * state changes.
	 */
	public static int animTick;
	public static final String[] strings = new String[200];
	public static int language;
	public static int textColor = 0xFFD890;
	public static int menuVariant;
	public static Display display;
	public static String serverUrl;
	public static String userId;
	public static boolean running = true;

	/**
	 * The main menu's rows; each row's string id also names its action.
	 */
	private static short[][] menuRows;

	public AppController() {
		setFullScreenMode(true);
	}

	/**
	 * Runs the new state's enter routine, then restarts the state's timers, so enter routines can
	 * still read the time spent in the old state.
	 */
	public static void setState(int next) {
		if (next == 100) {
			next = BackgroundPainter.nextState;
		} else if (next == 83) {
			next = 70;
		}
		backState = state;
		state = next;
		// Held keys are dropped too, so a key still down from the last screen must be pressed
		// again before the new state sees it.
		KeyPoller.clearKeys();
		if (next >= 20 && next <= 44) {
			OverlayPanel.enterState();
		} else if (next >= 50 && next <= 69) {
			SketchScreen.enterCurrentState();
		} else if (next == 70) {
			SoundPlayer.stopSound();
			// Row 187 is there only when a level is saved, which gives seven rows instead of six.
			// The y centres the block on the 208-pixel height: with a 14-pixel font and six rows
			// it is (208 - 84) / 2 = 62.
			menuRows = OverlayPanel.savedLevel > 0 ? new short[][] { { 186 }, { 187 }, { 188 }, { 189 }, { 190 },
					{ 191 }, { 192 } } : new short[][] { { 186 }, { 188 }, { 189 }, { 190 }, { 191 }, { 192 } };
			MenuWidget.layout(menuRows, (short) 88, (short) ((208 - menuRows.length * DrawUtil.fontHeights[0]) / 2), 0,
					menuRows.length, 5, 0, 0, 0, 1, 0, 0, 0);
		} else if (next == 1) {
			SaveManager.saveData(2);
		}
		stateStart = System.currentTimeMillis();
		frameCount = 0;
		pausedTotal = 0;
	}

	/**
	 * Milliseconds in the current state, less the time the pause menu was open.
	 */
	public static long elapsedTime() {
		// With stateStart at 1000, now at 5000 and 1500 ms paused, the result is 2500.
		return System.currentTimeMillis() - stateStart - pausedTotal;
	}

	/**
	 * Draws the soft key labels in the bottom corners; -1 leaves a corner blank. Ids 135, 136 and
	 * 139 are texts of their own too, so their labels are 197, 198 and 199.
	 */
	public static void setSoftKeys(int left, int right) {
		Graphics g = DrawUtil.graphics;
		g.setColor(0xFFFFFF);
		if (left >= 0) {
			DrawUtil.drawText(g, 1, strings[softKeyLabel(left)], 2, 207, 0, 8, -1);
		}
		if (right >= 0) {
			DrawUtil.drawText(g, 1, strings[softKeyLabel(right)], 173, 207, 0, 10, -1);
		}
	}

	private static int softKeyLabel(int id) {
		return id == 135 ? 197 : id == 136 ? 198 : id == 139 ? 199 : id;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			animTick++;
			frameCount++;
			// Latches the presses made since the last frame before any update runs, so each press
			// is seen in this frame.
			KeyPoller.nextFrame();
			if (state >= 20 && state <= 44) {
				OverlayPanel.updateGame();
			} else if (state >= 50 && state <= 69) {
				SketchScreen.handleInput();
			} else {
				updateFrontEnd();
			}
			repaint();
			serviceRepaints();
			try {
				// Sleeps whatever is left of 50 ms, but at least 5: a 30 ms frame sleeps 20, and a
				// 60 ms frame still sleeps 5.
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	private static void updateFrontEnd() {
		boolean go = false;
		// Outside the menu, FIRE or the left soft key is consumed as go, and the right soft key
		// returns to the menu at once.
		if (state != 70) {
			go = KeyPoller.isPressed((byte) 4, true) || KeyPoller.isPressed((byte) 5, true);
			if (KeyPoller.isPressed((byte) 6, true)) {
				setState(70);
				return;
			}
		}
		if (state == 70) {
			MenuWidget.update();
			if (MenuWidget.fired) {
				// The action is chosen by the row's string id, not its position, so leaving out
				// row 187 does not shift the other actions.
				switch (menuRows[MenuWidget.selectedIndex][0]) {
				case 186:
					BackgroundPainter.flags = 1;
					setState(20);
					break;
				case 187:
					BackgroundPainter.flags = 1 | 8;
					setState(20);
					break;
				case 188:
					setState(75);
					break;
				case 189:
					setState(1);
					break;
				case 190:
					setState(50);
					break;
				case 191:
					setState(60);
					break;
				default:
					running = false;
					EtchASketch.midlet.notifyDestroyed();
				}
			}
		} else if (state == 75) {
			if (KeyPoller.isPressed((byte) 3, true)) {
				BackgroundPainter.firstLevel = (BackgroundPainter.firstLevel + 1) % 60;
			} else if (KeyPoller.isPressed((byte) 2, true)) {
				// Adding 59 mod 60 steps back without going negative, so level 0 wraps to 59.
				BackgroundPainter.firstLevel = (BackgroundPainter.firstLevel + 59) % 60;
			} else if (go) {
				BackgroundPainter.flags = 1 | 4;
				setState(20);
			}
		} else if (state == 1 && go) {
			BackgroundPainter.flags = 0;
			setState(40);
		}
	}

	protected void paint(Graphics g) {
		DrawUtil.graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		if (state >= 20 && state <= 44) {
			OverlayPanel.paint(g);
		} else if (state >= 51 && state <= 69) {
			SketchScreen.paintState(g);
		} else if (state == 70) {
			DrawUtil.drawSprite(69, 0, 0, 0, 0);
			BackgroundPainter.paint(g, 382, 208, 0, 0);
			MenuWidget.paint(g, false);
			setSoftKeys(132, -1);
		} else if (state == 75 || state == 1) {
			int lineHeight = DrawUtil.fontHeights[0];
			int y = 104 - lineHeight;
			if (state == 75) {
				// One backdrop covers ten levels: levels 0-9 use sprite 60 and levels 50-59 use
				// 65.
				DrawUtil.drawSprite(60 + BackgroundPainter.firstLevel / 10, 0, 0, 0, 0);
				DrawUtil.drawText(g, 0, strings[193], 88, BackgroundPainter.titleY, 0, 261, -1);
				DrawUtil.drawText(g, 0, strings[19] + (BackgroundPainter.firstLevel + 1), 88, y, 0, 261, -1);
				DrawUtil.drawText(g, 0, strings[194] + BackgroundPainter.levelBests[BackgroundPainter.firstLevel], 88,
						y + lineHeight, 0, 5, -1);
				DrawUtil.drawSprite(141, 30 - (animTick & 3), y + lineHeight / 2, 0, 0);
				DrawUtil.drawSprite(142, 146 + (animTick & 3), y + lineHeight / 2, 0, 0);
			} else {
				// The backdrop counts down as cycle rises: cycles 0-2 use 65 and cycles 15-17 use
				// 60.
				DrawUtil.drawSprite(60 + (5 - QuestState.cycle / 3), 0, 0, 0, 0);
				DrawUtil.drawText(g, 0, strings[189], 88, BackgroundPainter.titleY, 0, 261, -1);
				DrawUtil.drawText(g, 0, strings[195] + (QuestState.cycle + 1), 88, y, 0, 5, -1);
				DrawUtil.drawText(g, 0, strings[196] + QuestState.lives, 88, y + lineHeight, 0, 5, -1);
			}
			setSoftKeys(132, 133);
		}
	}

	public void keyPressed(int keyCode) {
		KeyPoller.keyChanged(keyCode, true);
		// These two states also get the raw key code, for text such as the digits typed into the
		// mail form in state 67.
		if (state == 58 || state == 67) {
			SketchScreen.handleKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		KeyPoller.keyChanged(keyCode, false);
	}
}
