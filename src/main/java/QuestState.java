/**
 * The course played from the quest screen (state 1): its cycle, lives and retries, saved in QDAT.
 */
public final class QuestState {

	public static final int questCount = 6;

	public static int cycle;
	public static int lives = 3;
	public static int retries;
	public static int fourthProgress;

	/**
	 * Moves to the next cycle and loads its backdrop and the head sprites, in place of
	 * OverlayPanel's loadSprites. The backdrop is 60 + (5 - cycle / 3), so cycle stays below 18.
	 */
	public static void nextCycle() {
		cycle = (cycle + 1) % 18;
		DrawUtil.clearLayers();
		DrawUtil.loadTile(DrawUtil.frameTable[60 + (5 - cycle / 3)][0]);
		DrawUtil.loadTile(DrawUtil.frameTable[49][0]);
	}
}
