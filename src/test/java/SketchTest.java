/*
 * The tests share one emulator, so each test is written against whatever state the previous test
 * left behind. The @Before method steers back to the slot browser in cursor mode, and some tests
 * write PathHistory fields directly to set up a case. The helpers send keys, hold a key while
 * polling a condition, and count pixels of a given colour in images or on the emulator screen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The sketch toy, states 50-53. Slots 0-2 hold the default sketches, slot 6 is saved by one test
 * and slot 7 is drawn in and never saved, so it is empty whenever a test opens it.
 */
public class SketchTest {

	static final int DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE,
			SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

	@BeforeClass
	public static void start() throws Exception {
		// With uploads off, the slot menu has two rows rather than the three that ShareTest sees.
		Emulator.start("Sketch-Upload: OFF");
	}

	/**
	 * Each test starts at the slot browser with no menu open, in cursor mode.
	 */
	@Before
	public void toSlotBrowser() throws Exception {
		// Retries up to five times to reach state 52 with subState 0, then fails and reports the
		// state it is stuck in.
		for (int tries = 0; AppController.state != 52 || SketchScreen.subState != 0; tries++) {
			assertTrue("stuck in state " + AppController.state, tries < 5);
			if (AppController.state == 70) {
				Emulator.menu(190);
			} else if (AppController.state == 51) {
				// A running shake is left to finish first, and an open submenu is closed with
				// SOFT_RIGHT before the sketch menu opens.
				waitUntil(() -> SketchScreen.shakeFrames == 0, 1000);
				if (SketchScreen.subState != 0) {
					press(SOFT_RIGHT);
				}
				// Row 6 asks whether to save; RIGHT then FIRE gives the answer that discards the
				// changes, which keeps slot 7 empty.
				sketchMenu(6);
				press(RIGHT, FIRE);
			} else if (AppController.state == 53) {
				// In replay, SOFT_RIGHT pauses and FIRE then leaves for the browser.
				press(SOFT_RIGHT, FIRE);
			} else {
				press(SOFT_RIGHT);
			}
			Thread.sleep(200);
		}
		// Set directly because the free-hand test switches to mode 1 and nothing else changes it
		// back.
		SketchScreen.drawMode = 0;
	}

	@Test
	public void browsingWrapsAndShowsTheDefaultSketches() throws Exception {
		toSlot(0);
		// With 8 slots, LEFT from slot 0 wraps to slot 7 and RIGHT wraps back.
		press(LEFT);
		assertEquals(7, SketchScreen.currentSlot);
		press(RIGHT);
		assertEquals(0, SketchScreen.currentSlot);
		for (int slot = 0; slot < 3; slot++) {
			assertTrue("slot " + slot, ink(pixels(SketchScreen.slotThumbnails[slot])) > 0);
		}
		assertEquals(0, ink(pixels(SketchScreen.slotThumbnails[7])));
		int[] thumbnail = pixels(SketchScreen.slotThumbnails[0]);
		// The browser draws the current slot's 56x70 thumbnail at (60, 79) on the screen; polling
		// for up to 1 s leaves time for a repaint.
		assertTrue(waitUntil(() -> Arrays.equals(thumbnail, Emulator.screen().getRGB(60, 79, 56, 70, null, 0, 56)), 1000));
	}

	@Test
	public void cursorModeAcceleratesAndATurnAddsAPoint() throws Exception {
		openEmptySlot();
		// Holding LEFT for 1.5 s runs the cursor to the left edge, so the first point lands at x
		// 0.
		Emulator.hold(LEFT, 1500);
		assertEquals(0, SketchScreen.cursorX);
		press(FIRE);
		assertFalse(SketchScreen.sketchEmpty);
		assertEquals(0, PathHistory.lastIndex);
		assertEquals(0, PathHistory.xs[0]);
		// The speed climbs while the key stays down, and the point at index 1 follows the cursor
		// along the straight run.
		assertTrue(holdUntil(RIGHT, () -> SketchScreen.speed == 8));
		assertEquals(1, PathHistory.lastIndex);
		assertTrue(PathHistory.xs[1] > 0);
		assertEquals(SketchScreen.cursorX, PathHistory.xs[1]);
		// Changing direction fixes a new point with the same x and a larger y.
		press(DOWN);
		assertEquals(2, PathHistory.lastIndex);
		assertEquals(PathHistory.xs[1], PathHistory.xs[2]);
		assertTrue(PathHistory.ys[2] > PathHistory.ys[1]);
	}

	@Test
	public void freeHandKeepsMovingAndTheDiagonalsSteer() throws Exception {
		startSketch();
		press(SOFT_RIGHT);
		select(2);
		// RIGHT moves row 2's value to 1 (free hand), and SOFT_RIGHT closes the menu.
		press(RIGHT, SOFT_RIGHT);
		assertEquals(1, SketchScreen.drawMode);
		press(LEFT);
		int x = SketchScreen.cursorX;
		Thread.sleep(300);
		// The cursor keeps moving after LEFT is released.
		assertTrue(SketchScreen.cursorX < x);
		x = SketchScreen.cursorX;
		int y = SketchScreen.cursorY;
		// Key 7 steers down and to the left: x falls and y grows.
		press('7');
		Thread.sleep(300);
		assertTrue(SketchScreen.cursorX < x);
		assertTrue(SketchScreen.cursorY > y);
		// The first point plus two direction changes leave lastIndex at 2.
		assertEquals(2, PathHistory.lastIndex);
	}

	@Test
	public void thePenColourRowColoursTheNextPoints() throws Exception {
		startSketch();
		press(SOFT_RIGHT);
		select(1);
		press(RIGHT, SOFT_RIGHT);
		// RIGHT on row 1 sets pen colour 1, and the next point, added by DOWN at index 1, carries
		// that colour.
		assertEquals(1, SketchScreen.penColor);
		press(DOWN);
		assertEquals(1, PathHistory.lastIndex);
		assertEquals(1, SketchScreen.pointColors[1]);
	}

	@Test
	public void clearAsksThenEmptiesThePathAndShakes() throws Exception {
		startSketch();
		press(DOWN, RIGHT);
		sketchMenu(3);
		// Row 3 only asks first: subState is 3 and the three points are still there.
		assertEquals(3, SketchScreen.subState);
		assertEquals(2, PathHistory.lastIndex);
		// Holding FIRE confirms; the shake starts and the path drops to just index 0, now marked
		// empty.
		assertTrue(holdUntil(FIRE, () -> SketchScreen.shakeFrames > 0));
		assertEquals(0, PathHistory.lastIndex);
		assertTrue(SketchScreen.sketchEmpty);
		assertTrue(waitUntil(() -> SketchScreen.shakeFrames == 0, 1000));
	}

	@Test
	public void undoTakesBackTheLastPoint() throws Exception {
		startSketch();
		press(DOWN, RIGHT);
		assertEquals(2, PathHistory.lastIndex);
		press(SOFT_LEFT);
		// Undo moves the cursor back onto the point that is now last.
		assertEquals(1, PathHistory.lastIndex);
		assertEquals(PathHistory.xs[1], SketchScreen.cursorX);
		assertEquals(PathHistory.ys[1], SketchScreen.cursorY);
		press(SOFT_LEFT, SOFT_LEFT); // down to the first point, which stays
		assertEquals(0, PathHistory.lastIndex);
		assertFalse(SketchScreen.sketchEmpty);
		assertEquals(PathHistory.xs[0], SketchScreen.cursorX);
		// Drawing resumes from the first point, so the next point is placed below it.
		press(DOWN);
		assertEquals(1, PathHistory.lastIndex);
		assertTrue(PathHistory.ys[1] > PathHistory.ys[0]);
	}

	@Test
	public void saveStoresTheSketchInItsSlot() throws Exception {
		toSlot(6);
		press(FIRE);
		Emulator.waitState(51);
		press(FIRE, DOWN, RIGHT);
		sketchMenu(5);
		// Three points make a stored length of 2, so slotLengths holds the last index rather than
		// a count.
		assertEquals(2, SketchScreen.slotLengths[6]);
		for (int i = 0; i <= 2; i++) {
			assertEquals(PathHistory.xs[i], SketchScreen.slotXs[6][i]);
			assertEquals(PathHistory.ys[i], SketchScreen.slotYs[6][i]);
		}
	}

	@Test
	public void saveAndExitAnsweredNoDiscardsTheChanges() throws Exception {
		toSlot(0);
		int length = SketchScreen.slotLengths[0];
		// The first FIRE opens the slot menu, and the second FIRE opens the sketch with its full
		// stored path.
		press(FIRE, FIRE);
		Emulator.waitState(51);
		assertEquals(length, PathHistory.lastIndex);
		press(SOFT_LEFT);
		assertEquals(length - 1, PathHistory.lastIndex);
		sketchMenu(6);
		// Row 6 asks whether to save (subState 4); answering with RIGHT then FIRE returns to the
		// browser with slot 0 unchanged.
		assertEquals(4, SketchScreen.subState);
		press(RIGHT, FIRE);
		Emulator.waitState(52);
		assertEquals(length, SketchScreen.slotLengths[0]);
	}

	@Test
	public void aFullPathWarnsAndTakesNoMorePoints() throws Exception {
		startSketch();
		Thread.sleep(700); // the fireworks of the first point die out
		assertEquals(0, warningPixels());
		// the path is full, its last two points where the cursor stands
		PathHistory.xs[398] = PathHistory.xs[399] = SketchScreen.cursorX;
		PathHistory.ys[398] = PathHistory.ys[399] = SketchScreen.cursorY;
		// Index 399 is treated as the last place, so DOWN can add no point and the cursor does not
		// move.
		PathHistory.lastIndex = 399;
		press(DOWN);
		assertEquals(399, PathHistory.lastIndex);
		assertEquals(PathHistory.ys[399], SketchScreen.cursorY);
		// The warning is drawn within 1 s in the highlight colour.
		assertTrue(waitUntil(() -> warningPixels() > 0, 1000));
	}

	@Test
	public void replayPlaysFastForwardsAndCancels() throws Exception {
		toSlot(2);
		press(FIRE);
		select(1);
		press(FIRE);
		Emulator.waitState(53);
		// Replay starts at step 2; holding FIRE raises the step to 8.
		assertTrue(waitUntil(() -> SketchScreen.replayIndex > 0, 2000));
		assertEquals(2, SketchScreen.replayStep);
		assertTrue(holdUntil(FIRE, () -> SketchScreen.replayStep == 8));
		press(SOFT_RIGHT);
		// SOFT_RIGHT pauses (subState 6): over 300 ms the index stays put, short of the end of the
		// path.
		assertEquals(6, SketchScreen.subState);
		int index = SketchScreen.replayIndex;
		Thread.sleep(300);
		assertEquals(index, SketchScreen.replayIndex);
		assertTrue(index < PathHistory.lastIndex);
		press(FIRE);
		Emulator.waitState(52);
	}

	@Test
	public void uploadSwitchedOffHidesShare() throws Exception {
		toSlot(0);
		press(FIRE);
		assertEquals(1, SketchScreen.subState);
		// The two rows seen here compare with three in ShareTest, where the JAD has no
		// Sketch-Upload line.
		assertEquals(2, MenuWidget.rowCount);
	}

	private static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			Emulator.press(key);
		}
	}

	private static void toSlot(int slot) throws InterruptedException {
		// Eight RIGHT presses visit every one of slots 0 to 7, so a missing slot fails the
		// assertion.
		for (int i = 0; i < 8 && SketchScreen.currentSlot != slot; i++) {
			press(RIGHT);
		}
		assertEquals(slot, SketchScreen.currentSlot);
	}

	private static void openEmptySlot() throws InterruptedException {
		toSlot(7);
		press(FIRE);
		Emulator.waitState(51);
		assertTrue(SketchScreen.sketchEmpty);
	}

	/**
	 * Opens the empty slot and places the first point where the cursor starts.
	 */
	private static void startSketch() throws InterruptedException {
		openEmptySlot();
		press(FIRE);
		assertFalse(SketchScreen.sketchEmpty);
	}

	private static void select(int row) throws InterruptedException {
		// Up to 8 DOWN presses to reach the row, otherwise the assertion fails.
		for (int i = 0; i < 8 && MenuWidget.selectedIndex != row; i++) {
			press(DOWN);
		}
		assertEquals(row, MenuWidget.selectedIndex);
	}

	/**
	 * Opens the sketch menu and fires a row.
	 */
	private static void sketchMenu(int row) throws InterruptedException {
		press(SOFT_RIGHT);
		select(row);
		press(FIRE);
	}

	private static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// Checks the condition, then the deadline, then sleeps 5 ms; it returns false only once
		// the time has run out with the condition still false.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Holds the key until the condition holds, at most 3 s, and says whether it did.
	 */
	private static boolean holdUntil(int key, BooleanSupplier condition) throws InterruptedException {
		// The key is pressed and not released while polling, so the game sees one long hold.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			return waitUntil(condition, 3000);
		} finally {
			// Released even when the wait fails, so the key is not left held down for later tests.
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(120);
		}
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/**
	 * Pixels of a pen colour: every shade of the paper has all channels of 137 or more.
	 */
	private static int ink(int[] rgb) {
		int n = 0;
		for (int p : rgb) {
			// The 130 threshold sits below the paper's lowest shade of 137, so any pixel with one
			// channel under it counts as ink.
			if ((p >> 16 & 255) < 130 || (p >> 8 & 255) < 130 || (p & 255) < 130) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Pixels of the highlighted text colour in the top rows of the sketch, where the full-path
	 * warning shows.
	 */
	private static int warningPixels() {
		int n = 0;
		// A 136-pixel-wide strip from (20, 18) that is two lines of font 1 high, counting pixels
		// of exactly 0xFFE040.
		for (int p : Emulator.screen().getRGB(20, 18, 136, 2 * DrawUtil.fontHeights[1], null, 0, 136)) {
			if ((p & 0xFFFFFF) == 0xFFE040) {
				n++;
			}
		}
		return n;
	}
}
