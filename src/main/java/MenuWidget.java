import javax.microedition.lcdui.Graphics;

/**
 * The option menu: rows of string ids, one row selected. A row with several labels carries a
 * value that left and right change; the value picks the label shown.
 */
public final class MenuWidget {

	public static short[][] labels;
	public static byte[] values = new byte[0];
	public static int menuX;
	public static int menuY;
	public static int menuHeight;
	public static int rowHeight;
	public static int rowCount;
	public static int fontIndex;
	public static int anchor;
	public static int selectedIndex;
	public static boolean fired;
	public static boolean changed;

	/**
	 * Keys 0-5 down at the last look; the menu acts on keys that went down since.
	 */
	private static int lastKeys;

	private static int keysDown() {
		int keys = 0;
		for (byte id = 0; id < 6; id++) {
			if (KeyPoller.isPressed(id, false)) {
				keys |= 1 << id;
			}
		}
		return keys;
	}

	/**
	 * Rows are count of items from y, in font, gap pixels closer than the font's height.
	 */
	public static void layout(short[][] items, short x, short y, int font, int count, int anchorBits, int a6,
			int a7, int a8, int a9, int a10, int gap, int a12) {
		labels = items;
		menuX = x;
		menuY = y;
		fontIndex = font;
		rowCount = count;
		anchor = anchorBits;
		rowHeight = DrawUtil.fontHeights[font] - gap;
		menuHeight = count * rowHeight;
		values = new byte[items.length];
		selectedIndex = 0;
		fired = false;
		changed = false;
		lastKeys = keysDown();
	}

	public static void setOption(int row, int value) {
		values[row] = (byte) value;
	}

	/**
	 * Up and down move the selection, left and right change a value, 4 or 5 fire the row; a press
	 * that fires or changes is used up, so the screen below does not act on it too. A fired menu
	 * waits for a new layout, or for its caller to clear fired, so a dialog it opened gets the
	 * keys. A menu of no rows does nothing.
	 */
	public static void update() {
		changed = false;
		if (fired || rowCount == 0) {
			return;
		}
		int keys = keysDown();
		int hit = keys & ~lastKeys;
		lastKeys = keys;
		int step = (hit & 8) != 0 ? 1 : (hit & 4) != 0 ? -1 : 0;
		int n = labels[selectedIndex].length;
		if ((hit & 1) != 0) {
			selectedIndex = (selectedIndex + rowCount - 1) % rowCount;
		} else if ((hit & 2) != 0) {
			selectedIndex = (selectedIndex + 1) % rowCount;
		} else if (step != 0 && n > 1) {
			values[selectedIndex] = (byte) ((values[selectedIndex] + n + step) % n);
			changed = true;
		} else if ((hit & 48) != 0) {
			fired = true;
		}
		for (byte id = 2; id < 6 && (fired || changed); id++) {
			if ((hit & 1 << id) != 0) {
				KeyPoller.isPressed(id, true);
			}
		}
	}

	/**
	 * The selected row is highlighted; if it carries a value, arrows show it can change.
	 */
	public static void paint(Graphics g, boolean b) {
		for (int i = 0; i < rowCount; i++) {
			int y = menuY + i * rowHeight;
			String text = AppController.strings[labels[i][values[i]]];
			g.setColor(0xFFFFFF);
			DrawUtil.drawText(g, fontIndex, text, menuX, y, 0, anchor | (i == selectedIndex ? 256 : 0), -1);
			if (i == selectedIndex && labels[i].length > 1) {
				int half = DrawUtil.measureText(fontIndex, text, 0) / 2 + 8;
				DrawUtil.drawSprite(141, menuX - half, y + rowHeight / 2, 0, 0);
				DrawUtil.drawSprite(142, menuX + half, y + rowHeight / 2, 0, 0);
			}
		}
	}
}
