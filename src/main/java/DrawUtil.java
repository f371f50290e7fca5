import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing: sprite frames cut from bank images, text in fonts 0 and 1, word-wrapped text blocks,
 * particles, vertical gradients and the sine table.
 */
public final class DrawUtil {

	/**
	 * The paint target of drawSprite, set by whoever paints.
	 */
	public static Graphics graphics;

	public static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	public static final byte[] fontHeights = { (byte) fonts[0].getHeight(), (byte) fonts[1].getHeight() };

	/**
	 * [font][glyph][1] is the advance width of the glyph.
	 */
	public static final byte[][][] glyphWidths = new byte[2][256][2];

	/**
	 * Widths of '@', '#', '$' and '%' in font 1.
	 */
	public static final int[] symbolWidths = new int[4];

	/**
	 * sin * 65536 in 512 steps a turn; [128 + a] is the cosine.
	 */
	public static final int[] sineTable = new int[640];

	/**
	 * Per sprite id: bank, x and y in the bank image, width, height, and the hot spot x and y that
	 * lands on the drawing point.
	 */
	public static final short[][] frameTable = new short[160][];

	private static final Image[] banks = new Image[48];

	private static final String[] lines = new String[40];
	private static int lineCount;

	/**
	 * Per particle: x and y in quarter pixels, their steps per tick, colour and ticks left.
	 */
	private static final int[][] particles = new int[64][6];
	private static int nextParticle;

	static {
		for (int i = 0; i < 640; i++) {
			sineTable[i] = (int) (Math.sin(i * Math.PI / 256) * 65536);
		}
		for (int f = 0; f < 2; f++) {
			for (int c = 0; c < 256; c++) {
				glyphWidths[f][c][1] = (byte) fonts[f].charWidth((char) c);
			}
		}
		for (int i = 0; i < 4; i++) {
			symbolWidths[i] = fonts[1].charWidth("@#$%".charAt(i));
		}
		frames(17, 1, 23, 0, 37, 25, 0, 0);
		frames(21, 1, 23, 37, 9, 9, 4, 4);
		frames(23, 18, 1, 0, 17, 9, 0, 0);
		frames(49, 4, 4, 0, 7, 7, 3, 3);
		frames(59, 1, 4, 28, 7, 7, 0, 0);
		for (int i = 0; i < 7; i++) {
			frames(60 + i, 1, 40 + i, 0, 176, 208, 0, 0);
		}
		frames(69, 1, 47, 0, 176, 208, 0, 0);
		frames(70, 2, 5, 0, 7, 7, 3, 3);
		frames(72, 6, 7, 0, 9, 9, 4, 4);
		frames(139, 1, 32, 0, 7, 7, 0, 0);
		frames(141, 2, 13, 0, 6, 9, 3, 4);
		frames(143, 1, 32, 7, 60, 74, 2, 2);
		frames(144, 1, 21, 0, 80, 80, 40, 40);
		frames(155, 1, 32, 67, 8, 8, 4, 0);
	}

	private static void frames(int first, int count, int bank, int x, int w, int h, int hotX, int hotY) {
		for (int i = 0; i < count; i++) {
			frameTable[first + i] = new short[] { (short) bank, (short) (x + i * w), 0, (short) w, (short) h,
					(short) hotX, (short) hotY };
		}
	}

	public static void loadTile(int bank) {
		if (banks[bank] == null) {
			try {
				banks[bank] = Image.createImage("/b" + bank + ".png");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The placeholder banks have no recoloured variants, so a variant is the bank itself.
	 */
	public static void loadTileWith(int bank, byte[] variant) {
		loadTile(bank);
	}

	public static void clearLayers() {
		for (int i = 0; i < banks.length; i++) {
			banks[i] = null;
		}
	}

	/**
	 * Frees the dropped banks once the new ones are in.
	 */
	public static void prepareFrame() {
		System.gc();
	}

	/**
	 * Draws a frame on graphics; a bank not loaded yet is loaded first. t 2 mirrors it.
	 */
	public static void drawSprite(int id, int x, int y, int a, int t) {
		short[] f = frameTable[id];
		if (f == null) {
			return;
		}
		loadTile(f[0]);
		if (banks[f[0]] != null) {
			graphics.drawRegion(banks[f[0]], f[1], f[2], f[3], f[4], t == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					x - f[5], y - f[6], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Anchor bits: 1 centre x, 2 right, 4 top, 8 bottom, 16 centre y, 256 highlight. color -1 keeps
	 * the colour set on g. A shadow of the opposite brightness keeps the text readable.
	 */
	public static void drawText(Graphics g, int font, String s, int x, int y, int k, int anchor, int color) {
		int old = g.getColor();
		if ((anchor & 256) != 0) {
			color = 0xFFE040;
		} else if (color == -1) {
			color = old;
		}
		if ((anchor & 16) != 0) {
			y -= fontHeights[font] / 2;
		}
		int a = ((anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 2) != 0 ? Graphics.RIGHT : Graphics.LEFT)
				| ((anchor & 8) != 0 ? Graphics.BOTTOM : Graphics.TOP);
		g.setFont(fonts[font]);
		g.setColor(((color >> 16 & 255) + (color >> 8 & 255) + (color & 255)) > 384 ? 0 : 0xFFFFFF);
		g.drawString(s, x + 1, y + 1, a);
		g.setColor(color);
		g.drawString(s, x, y, a);
		g.setColor(old);
	}

	public static int measureText(int font, String s, int k) {
		return fonts[font].stringWidth(s);
	}

	public static int glyphIndex(char c) {
		return c & 0xFF;
	}

	/**
	 * Word-wraps the texts of ids to width and keeps the lines for drawMenu; returns the line count.
	 */
	public static int measureMenu(short[] ids, String[] strings, short[] unused, int width, int font, int k) {
		lineCount = 0;
		for (int i = 0; i < ids.length; i++) {
			String line = "";
			String text = strings[ids[i]] + " ";
			for (int start = 0, end; (end = text.indexOf(' ', start)) >= 0; start = end + 1) {
				String word = text.substring(start, end);
				if (line.length() > 0 && fonts[font].stringWidth(line + " " + word) > width) {
					lines[lineCount++] = line;
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
			}
			lines[lineCount++] = line;
		}
		return lineCount;
	}

	/**
	 * Draws a text block one line every lineHeight from y; null ids draws the last measured layout.
	 */
	public static void drawMenu(Graphics g, short[] ids, String[] strings, short[] unused, int x, int y, int width,
			int font, int k, int lineHeight, int anchor, boolean b) {
		if (ids != null) {
			measureMenu(ids, strings, null, width, font, k);
		}
		for (int i = 0; i < lineCount; i++) {
			drawText(g, font, lines[i], x, y + i * lineHeight, 0, anchor, -1);
		}
	}

	public static void spawnParticle(int x, int y, int dx, int dy, int rgb) {
		int[] p = particles[nextParticle];
		nextParticle = (nextParticle + 1) % particles.length;
		p[0] = x * 4;
		p[1] = y * 4;
		p[2] = dx;
		p[3] = dy;
		p[4] = rgb;
		p[5] = 12;
	}

	/**
	 * Moves and draws the particles.
	 */
	public static void drawFrame(Graphics g) {
		for (int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if (p[5] > 0) {
				p[5]--;
				p[0] += p[2];
				p[1] += p[3];
				g.setColor(p[4]);
				g.fillRect(p[0] / 4, p[1] / 4, 2, 2);
			}
		}
	}

	public static void resetLevel() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][5] = 0;
		}
	}

	/**
	 * Vertical gradient from the first colour at the top to the second at the bottom, in bands.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2,
			int b2, int bands) {
		for (int i = 0; i < bands; i++) {
			g.setColor(r1 + (r2 - r1) * i / bands, g1 + (g2 - g1) * i / bands, b1 + (b2 - b1) * i / bands);
			g.fillRect(x, y + h * i / bands, w, h * (i + 1) / bands - h * i / bands);
		}
	}

	/**
	 * Mixes a towards b by w/256, channel by channel.
	 */
	public static int blendColor(int a, int b, int w) {
		int mixed = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int ca = a >> shift & 255;
			mixed |= ca + ((b >> shift & 255) - ca) * w / 256 << shift;
		}
		return mixed;
	}
}
