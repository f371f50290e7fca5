import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {

	private static final String TEXT = "Wide text";
	private static final int X = 88, Y = 20;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void aTextThatFitsTakesOneLine() {
		assertEquals(1, lines("New game", 166));
	}

	@Test
	public void aLongerTextWrapsAtTheWidth() {
		// The width holds two of the words and not three, so six words make three lines.
		int width = DrawUtil.measureText(1, "word word", 0);
		assertTrue(DrawUtil.measureText(1, "word word word", 0) > width);
		assertEquals(3, lines("word word word word word word", width));
	}

	@Test
	public void aWordWiderThanTheWidthStaysOnALineOfItsOwn() {
		int width = DrawUtil.measureText(1, "ab ab", 0);
		assertTrue(DrawUtil.measureText(1, "abcdefghijklmnop", 0) > width);
		assertEquals(2, lines("abcdefghijklmnop ab ab", width));
	}

	@Test
	public void horizontalAnchorsStartCentreOrEndTheTextAtX() {
		int[] left = inkBox(draw(4, 0));
		int[] centre = inkBox(draw(1 | 4, 0));
		int[] right = inkBox(draw(2 | 4, 0));
		assertEquals(X, left[0], 1);
		assertEquals(X, (centre[0] + centre[1] + 1) / 2.0, 1);
		assertEquals(X, right[1] + 1, 1);
	}

	@Test
	public void anchor16CentresTheTextOnY() {
		int[] box = inkBox(draw(16, 0));
		assertEquals(Y, (box[2] + box[3] + 1) / 2.0, 1.5);
	}

	@Test
	public void colourMinusOneKeepsTheColourSetOnTheGraphics() {
		int darkest = 0xFFFFFF;
		for (int rgb : draw(4, -1)) {
			if (brightness(rgb) < brightness(darkest)) {
				darkest = rgb & 0xFFFFFF;
			}
		}
		assertEquals(0x0000FF, darkest);
	}

	@Test
	public void aDialogScreenDrawsItsSoftKeyLabels() throws Exception {
		Emulator.menu(186);
		Emulator.waitState(29);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);
		assertEquals("get ready has no left label", 0, labelPixels(2));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, OverlayPanel.menuState);
		assertTrue("left label", labelPixels(2) > 0);
		assertTrue("right label", labelPixels(136) > 0);
	}

	private static int lines(String text, int width) {
		return DrawUtil.measureMenu(new short[] { 0 }, new String[] { text }, null, width, 1, -1);
	}

	/**
	 * Draws TEXT at (X, Y) in font 0 on a white image, with blue set on the Graphics first.
	 */
	private static int[] draw(int anchor, int color) {
		Image image = Image.createImage(176, 40);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		DrawUtil.drawText(g, 0, TEXT, X, Y, 0, anchor, color);
		int[] pixels = new int[176 * 40];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 40);
		return pixels;
	}

	/**
	 * Left, right, top and bottom of the pixels that are not white.
	 */
	private static int[] inkBox(int[] pixels) {
		int[] box = { 176, -1, 40, -1 };
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				box[0] = Math.min(box[0], i % 176);
				box[1] = Math.max(box[1], i % 176);
				box[2] = Math.min(box[2], i / 176);
				box[3] = Math.max(box[3], i / 176);
			}
		}
		return box;
	}

	private static int brightness(int rgb) {
		return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
	}

	/**
	 * White pixels in the 38x12 box at (x, 195) of the screen: labels are white and nothing else
	 * there is. The screen is painted in place, so this is the most over a few frames.
	 */
	private static int labelPixels(int x) throws InterruptedException {
		int most = 0;
		for (int frame = 0; frame < 5; frame++) {
			BufferedImage screen = Emulator.screen();
			int white = 0;
			for (int y = 195; y < 207; y++) {
				for (int i = x; i < x + 38; i++) {
					white += (screen.getRGB(i, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
				}
			}
			most = Math.max(most, white);
			Thread.sleep(50);
		}
		return most;
	}
}
