import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The block course (states 40-44), after every fifth stage and from the quest screen (state 1),
 * played by keys from the main menu of one emulator shared by the tests.
 */
public class CourseTest {

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		Emulator.start();
	}

	@After
	public void backToTheMenu() throws InterruptedException {
		if (AppController.state == 1) {
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitState(70);
		} else if (AppController.state != 70) {
			Emulator.quitGame();
		}
	}

	@Test
	public void theCourseAfterTheFifthStageFailsWhenLeftThenTheSixthStageFollows() throws Exception {
		Emulator.newGame();
		OverlayPanel.level = 4;
		Emulator.clearStage();
		int lives = OverlayPanel.lives;
		startTheCourse();
		assertTrue(OverlayPanel.stepsLeft < OverlayPanel.stepBudget);

		int[] back = { Emulator.LEFT, Emulator.RIGHT, Emulator.DOWN, Emulator.UP }; // against directions 0-3
		Emulator.hold(back[OverlayPanel.roomType[0]], 300);
		Emulator.waitState(44);
		assertEquals(42, AppController.backState);
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(22);
		assertEquals(5, OverlayPanel.level);
		assertEquals(lives, OverlayPanel.lives);
	}

	@Test
	public void reachingTheCourseExitGivesALifeToPlayAndToTheResumePoint() throws Exception {
		Emulator.newGame();
		OverlayPanel.level = 9;
		Emulator.clearStage();
		startTheCourse();
		int lives = OverlayPanel.lives;
		int savedLives = OverlayPanel.savedLives;
		reachTheExit();
		Emulator.waitState(43);
		assertEquals(lives + 1, OverlayPanel.lives);
		assertEquals(savedLives + 1, OverlayPanel.savedLives);
		Thread.sleep(1300); // the new life's icon slides in
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(29); // the eleventh stage opens a new story chapter
		assertEquals(10, OverlayPanel.level);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);
	}

	@Test
	public void theQuestScreenPlaysACourseForQuestLivesKeptInItsRecord() throws Exception {
		Emulator.menu(189);
		Emulator.waitState(1);
		int cycle = QuestState.cycle;
		int lives = QuestState.lives;
		int retries = QuestState.retries;
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(40);
		assertEquals(0, BackgroundPainter.flags);
		assertEquals((cycle + 1) % 18, QuestState.cycle);
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(41);
		reachTheExit();
		Emulator.waitState(43);
		assertEquals(lives + 1, QuestState.lives);
		assertEquals(retries + 1, QuestState.retries);
		Thread.sleep(1300);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(1);
		QuestState.lives = 0;
		SaveManager.loadData(2);
		assertEquals(lives + 1, QuestState.lives);
	}

	@Test
	public void courseGenerationFinishesEvenWhereARandomRangeIsEmpty() throws Exception {
		assertEquals(0, KeyPoller.nextRandom(0));
		for (long seed = 1; seed <= 3; seed++) { // each of these sequences asks for nextRandom(0)
			Emulator.menu(189);
			Emulator.waitState(1);
			KeyPoller.random.setSeed(seed);
			Arrays.fill(OverlayPanel.roomW, 0);
			Emulator.press(Emulator.FIRE);
			Emulator.waitState(40);
			int tick = AppController.animTick;
			long end = System.currentTimeMillis() + 2000;
			while (AppController.animTick < tick + 3) { // the loop ticks on once enterState returns
				assertTrue("seed " + seed, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
			for (int room = 0; room < 15; room++) {
				assertTrue("seed " + seed + " room " + room, OverlayPanel.roomW[room] > 0);
			}
			Emulator.quitGame();
		}
	}

	/**
	 * From the stage clear (26) on to the course (40), then FIRE starts the run (41).
	 */
	private static void startTheCourse() throws InterruptedException {
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(40);
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(41);
	}

	/**
	 * Puts the head off screen in the room before the exit room, until the loop sees it there.
	 */
	private static void reachTheExit() throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (AppController.state == 41 && System.currentTimeMillis() < end) {
			PathHistory.xs[OverlayPanel.headIndex] = -5;
			OverlayPanel.currentRoom = 13;
			Thread.sleep(5);
		}
	}
}
