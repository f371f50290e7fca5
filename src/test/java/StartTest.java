/*
 * Starts the shared emulator, checks the main menu's first label and six rows, then picks entry
 * 192 and expects the app stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsAtTheMainMenuAndExitEndsIt() throws Exception {
		Emulator.start();
		assertEquals("New game", AppController.strings[MenuWidget.labels[0][0]]);
		assertEquals(6, MenuWidget.rowCount);
		Emulator.menu(192);
		Thread.sleep(300);
		assertFalse(AppController.running);
	}
}
