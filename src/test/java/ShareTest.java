import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sharing a saved sketch through the game's server (states 54-59). The JAD has no Sketch-Upload
 * property, so the slot menu keeps its Share row.
 */
public class ShareTest {

	static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, SOFT_LEFT = Emulator.SOFT_LEFT;

	/**
	 * Keypad keys typing JAM, AD@GJ.MP, GJ@AD.PM and ADGJ.PM.
	 */
	static final String NAME = "526", ADDRESS = "231145167", OTHER_ADDRESS = "451123176", NO_AT = "2345176";


	@BeforeClass
	public static void start() throws Exception {
		Emulator.startWithServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stopServer();
	}

	@Before
	public void toSlotBrowser() throws Exception {
		if (AppController.state == 70) {
			Emulator.menu(190);
		}
		Emulator.waitState(52);
	}

	@Test
	public void sharesASavedSketch() throws Exception {
		assertEquals(0, SketchScreen.currentSlot);
		share(ADDRESS);
		Emulator.waitState(54);
		Emulator.press(FIRE);
		Emulator.waitFor(56, 10000);
		String name = SketchSubmitter.pngFileName;
		BufferedImage png = ImageIO.read(new File(Emulator.serverDir, name));
		assertEquals(56, png.getWidth());
		assertEquals(70, png.getHeight());
		int[] thumbnail = new int[56 * 70];
		SketchScreen.slotThumbnails[0].getRGB(thumbnail, 0, 56, 0, 0, 56, 70);
		int ink = 0;
		for (int i = 0; i < thumbnail.length; i++) {
			int p = png.getRGB(i % 56, i / 56) & 0xFFFFFF;
			assertEquals(thumbnail[i] & 0xFFFFFF, p);
			// every shade of the paper has all channels of 137 or more
			ink += (p >> 16 & 255) < 130 || (p >> 8 & 255) < 130 || (p & 255) < 130 ? 1 : 0;
		}
		assertTrue(ink > 0);
		assertTrue(Files.readAllLines(new File(Emulator.serverDir, "outbox.txt").toPath())
				.contains("Sketch|Eng|tester|JAM|" + name + "|AD@GJ.MP|GJ@AD.PM"));
		Thread.sleep(1500);
		Emulator.press(FIRE);
		Emulator.waitState(52);
	}

	@Test
	public void anAddressWithoutAtIsInvalid() throws Exception {
		share(NO_AT);
		Emulator.waitState(59);
		Emulator.press(FIRE);
		Emulator.waitState(58);
		assertEquals("ADGJ.PM", SketchScreen.secondEntryRaw.toString());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(52);
	}

	@Test
	public void aShareFailsWhileTheServerIsDownAndSendsOnceItIsBack() throws Exception {
		Emulator.stopServer();
		try {
			share(ADDRESS);
			Emulator.waitState(54);
			Emulator.press(FIRE);
			Emulator.waitFor(57, 10000);
		} finally {
			Emulator.startServer();
		}
		Thread.sleep(1500);
		Emulator.press(FIRE);
		Emulator.waitState(52);
		share(ADDRESS);
		Emulator.waitState(54);
		Emulator.press(FIRE);
		Emulator.waitFor(56, 10000);
		assertTrue(new File(Emulator.serverDir, SketchSubmitter.pngFileName).isFile());
		Thread.sleep(1500);
		Emulator.press(FIRE);
		Emulator.waitState(52);
	}

	/**
	 * Opens the slot menu of the saved slot 0, picks Share and submits the form filled with the
	 * name, the given address and the other address.
	 */
	private static void share(String address) throws InterruptedException {
		Emulator.press(FIRE);
		assertEquals(1, SketchScreen.subState);
		assertEquals(3, MenuWidget.rowCount);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.waitState(58);
		Emulator.type(NAME);
		Emulator.press(DOWN);
		Emulator.type(address);
		Emulator.press(DOWN);
		Emulator.type(OTHER_ADDRESS);
		Emulator.press(SOFT_LEFT);
	}

}
