import javax.microedition.lcdui.Graphics;

/**
 * The saved values and mode flags, and the screen frame. flags bit 1: the course belongs to the
 * stage game; bit 4: practice of firstLevel; bit 8: resume from the saved point. nextState is
 * the state that the transition state 100 goes to.
 */
public final class BackgroundPainter {

	public static int flags;
	public static int firstLevel;
	public static int nextState;
	public static boolean bonusEnabled;

	public static int systemSetting;
	public static int bestScore;
	public static int sixthSetting;
	public static final int[] levelBests = new int[60];
	public static final int[] settingsSecondValues = new int[60];
	public static int fifthProgress;
	public static int sixthProgress;
	public static final int[] questFirstValues = new int[QuestState.questCount];
	public static final int[] questSecondValues = new int[QuestState.questCount];

	/**
	 * centerY is the centre of the content area, titleY the title line's y.
	 */
	public static int centerY = 145;
	public static int titleY = 4;

	/**
	 * w 176 draws the toy's body around the 136x165 sketch at (20, 18), shaken by dx, dy; a wider
	 * w draws only the border, since it is painted over finished screens.
	 */
	public static void paint(Graphics g, int w, int h, int dx, int dy) {
		g.setColor(0xB01818);
		if (w <= 176) {
			g.fillRect(dx, dy, 176, 18);
			g.fillRect(dx, 183 + dy, 176, h - 183);
			g.fillRect(dx, 18 + dy, 20, 165);
			g.fillRect(156 + dx, 18 + dy, 20, 165);
		}
		g.drawRect(dx, dy, 175, h - 1);
		g.drawRect(dx + 1, dy + 1, 173, h - 3);
	}
}
