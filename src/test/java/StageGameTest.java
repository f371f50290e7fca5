import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stage game (states 20-32), played by keys from the main menu of one emulator shared by the
 * tests; each test leaves by the pause menu's Quit if it did not reach the menu itself.
 */
public class StageGameTest {

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		Emulator.start();
	}

	@After
	public void backToTheMenu() throws InterruptedException {
		if (AppController.state != 70) {
			Emulator.quitGame();
		}
	}

	@Test
	public void newGameShowsTheStoryThenPlays() throws Exception {
		Emulator.menu(186);
		Emulator.waitState(29);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);
		Emulator.waitState(23);
		int x = PathHistory.xs[OverlayPanel.headIndex];
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(PathHistory.xs[OverlayPanel.headIndex] > x);
		assertTrue(OverlayPanel.enemyActive[0]);
		assertEquals(3 * 7, lifeIconPixels()); // a 7-pixel icon per life
	}

	@Test
	public void losingTheLastLifeOffersAContinueThenGameOver() throws Exception {
		Emulator.newGame();
		OverlayPanel.totalScore = 1000;
		OverlayPanel.lives = 0;
		dropTheBall();
		Emulator.waitState(31);
		answer(true);
		Emulator.waitState(32);
		answer(false); // a slip on the half-score question goes back to the offer
		Emulator.waitState(31);
		answer(true);
		Emulator.waitState(32);
		answer(true);
		Emulator.waitState(22);
		assertEquals(500, OverlayPanel.totalScore);
		assertEquals(3, OverlayPanel.lives);

		Emulator.waitState(23);
		OverlayPanel.lives = 0;
		dropTheBall();
		Emulator.waitState(31);
		answer(false);
		Emulator.waitState(25);
		Thread.sleep(500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(70);
	}

	@Test
	public void timeUpGoesToTheNextLifeWithAFreshClock() throws Exception {
		Emulator.newGame();
		OverlayPanel.pausedTime = 229500;
		Emulator.waitState(27);
		Emulator.waitState(22);
		assertEquals(2, OverlayPanel.lives);
		assertEquals(230, OverlayPanel.timeLeft);
		Emulator.waitState(23);
		assertTrue(OverlayPanel.timeLeft >= 229);
	}

	@Test
	public void aBallMeetingACornerBetweenTwoSolidCellsLeavesTheDiagonalCell() throws Exception {
		Emulator.newGame();
		OverlayPanel.enemyDelay[0] = 100; // holds the ball while the board is set
		Thread.sleep(200);
		byte[][] grid = OverlayPanel.currentGrid;
		grid[0][0] = 1;
		grid[0][1] = 3;
		grid[1][0] = 3;
		grid[1][1] = 4;
		OverlayPanel.enemyX[0] = 18; // the next step puts its box across the corner of these cells
		OverlayPanel.enemyY[0] = 21;
		OverlayPanel.enemyDX[0] = 2;
		OverlayPanel.enemyDY[0] = 2;
		OverlayPanel.enemyDelay[0] = 0;
		Thread.sleep(1000);
		assertEquals(4, grid[1][1]);
		assertEquals(0, OverlayPanel.totalScore);
		assertTrue(OverlayPanel.enemyY[0] < 23); // bounced back into its cell
	}

	@Test
	public void clearingAStageAddsTheTimeBonusAndSavesThenGoesOn() throws Exception {
		Emulator.newGame();
		Emulator.clearStage();
		int bonus = OverlayPanel.timeLeft * 300;
		assertTrue(bonus > 0);
		assertEquals(bonus, OverlayPanel.totalScore);
		assertEquals(bonus, BackgroundPainter.levelBests[0]);
		assertEquals(1, OverlayPanel.savedLevel);
		assertEquals(3, OverlayPanel.savedLives);
		assertEquals(bonus, OverlayPanel.savedScore);
		OverlayPanel.savedLevel = 0;
		BackgroundPainter.levelBests[0] = 0;
		SaveManager.loadData(1);
		assertEquals(1, OverlayPanel.savedLevel);
		assertEquals(bonus, BackgroundPainter.levelBests[0]);

		Thread.sleep(1500);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE); // Resume, which the result screen does not take too
		Thread.sleep(300);
		assertEquals(26, AppController.state);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(22);
		assertEquals(1, OverlayPanel.level);
	}

	@Test
	public void pauseMenuStopsTheClockTurnsSoundOffAndQuitsOnYes() throws Exception {
		Emulator.newGame();
		int time = OverlayPanel.timeLeft;
		Emulator.press(Emulator.SOFT_RIGHT);
		Thread.sleep(2000);
		Emulator.press(Emulator.FIRE); // Resume
		Thread.sleep(200);
		assertTrue("the clock ran in the pause", OverlayPanel.timeLeft >= time - 1);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		assertFalse(SoundPlayer.soundEnabled);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Quit
		Emulator.press(Emulator.FIRE); // No
		assertEquals(0, OverlayPanel.menuState);
		assertTrue(AppController.state >= 22 && AppController.state <= 24);
		Emulator.quitGame();
	}

	@Test
	public void continueResumesTheSavedStageLivesAndScore() throws Exception {
		Emulator.newGame();
		OverlayPanel.level = 6;
		OverlayPanel.lives = 2;
		OverlayPanel.totalScore = 5000;
		Emulator.clearStage();
		int score = OverlayPanel.totalScore;
		Emulator.quitGame();
		OverlayPanel.level = 0; // only the resume point knows the game now, as after a restart
		OverlayPanel.lives = 0;
		OverlayPanel.totalScore = 0;
		assertTrue(menuHas(187));
		Emulator.menu(187);
		Emulator.waitState(22);
		assertEquals(7, OverlayPanel.level);
		assertEquals(2, OverlayPanel.lives);
		assertEquals(score, OverlayPanel.totalScore);
	}

	@Test
	public void practicePlaysThePickedStageAndOffersARetryInsteadOfAContinue() throws Exception {
		int[] resume = { OverlayPanel.savedLevel, OverlayPanel.savedLives, OverlayPanel.savedScore };
		Emulator.menu(188);
		Emulator.waitState(75);
		int stage = BackgroundPainter.firstLevel;
		Emulator.press(Emulator.RIGHT);
		assertEquals(stage + 1, BackgroundPainter.firstLevel);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(23);
		assertEquals(stage + 1, OverlayPanel.level);
		assertEquals(3, OverlayPanel.lives);
		OverlayPanel.lives = 1;
		Emulator.clearStage();
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(28);
		assertArrayEquals(resume, new int[] { OverlayPanel.savedLevel, OverlayPanel.savedLives, OverlayPanel.savedScore });
		answer(true);
		Emulator.waitState(23);
		assertEquals(3, OverlayPanel.lives);
		OverlayPanel.lives = 0;
		dropTheBall();
		Emulator.waitState(25); // no continue offer
		Thread.sleep(500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(28);
		answer(false);
		Emulator.waitState(75);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(70);
	}

	@Test
	public void theEndingFollowsStageSixtyAndKeepsTheBestScore() throws Exception {
		Emulator.newGame();
		OverlayPanel.level = 59;
		OverlayPanel.totalScore = 1000000;
		Emulator.clearStage();
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(30);
		int score = OverlayPanel.totalScore;
		assertEquals(score, BackgroundPainter.bestScore);
		assertEquals(0, OverlayPanel.savedLevel);
		BackgroundPainter.bestScore = 0;
		SaveManager.loadData(1);
		assertEquals(score, BackgroundPainter.bestScore);
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(70);
		assertFalse(menuHas(187));
	}

	/**
	 * Puts the ball below the screen, where the next tick loses it, as it would be lost after some
	 * seconds of play; it has not started moving yet, so the loop does not write its y meanwhile.
	 */
	private static void dropTheBall() {
		OverlayPanel.enemyY[0] = 300;
	}

	/**
	 * Answers a yes/no dialog of states 28, 31 and 32 (yes on the left, selected) once it takes keys.
	 */
	private static void answer(boolean yes) throws InterruptedException {
		Thread.sleep(500);
		if (!yes) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	private static boolean menuHas(int stringId) {
		for (int row = 0; row < MenuWidget.rowCount; row++) {
			if (MenuWidget.labels[row][0] == stringId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Yellow pixels in the left half of the screen's row 196, the most seen in a few frames (a look
	 * may fall in the middle of a paint).
	 */
	private static int lifeIconPixels() throws InterruptedException {
		int most = 0;
		for (int look = 0; look < 5; look++) {
			BufferedImage screen = Emulator.screen();
			int count = 0;
			for (int x = 0; x < 88; x++) {
				int rgb = screen.getRGB(x, 196);
				if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) < 100) {
					count++;
				}
			}
			most = Math.max(most, count);
			Thread.sleep(30);
		}
		return most;
	}
}
