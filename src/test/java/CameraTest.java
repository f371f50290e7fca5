/*
 * Drives the camera screens through the emulator against a local test server, giving the camera a
 * generated 40x30 picture named by the camera.image property. Class setup writes the picture once
 * and starts the emulator and server. Before each test, the menu's 191 row leads to the
 * viewfinder, state 61, so every test starts there. The upload and mail helpers chain the key
 * presses that several tests reuse.
 */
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
 * Taking a photo, uploading it to the game's server and mailing it (states 60-69).
 */
public class CameraTest {

	static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, SOFT_LEFT = Emulator.SOFT_LEFT,
			SOFT_RIGHT = Emulator.SOFT_RIGHT;

	static File photo;

	@BeforeClass
	public static void start() throws Exception {
		photo = File.createTempFile("camera", ".png");
		photo.deleteOnExit();
		// Each half gets its own colour, so checks at x 5 and x 35 show that each half kept its
		// side.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				image.setRGB(x, y, x < 20 ? 0x2040C0 : 0xE0C020);
			}
		}
		ImageIO.write(image, "png", photo);
		Emulator.startWithServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stopServer();
	}

	@Before
	public void camera() throws Exception {
		// Set before every test because the failed-snapshot test points it at a missing file.
		System.setProperty("camera.image", photo.getPath());
		Emulator.waitState(70);
		Emulator.menu(191);
		Emulator.waitState(61);
	}

	@Test
	public void takesUploadsAndMailsAPhoto() throws Exception {
		Emulator.press(FIRE);
		Emulator.waitState(62);
		// Declining the snapshot returns to the viewfinder, so the upload that follows starts
		// over.
		Emulator.press(SOFT_RIGHT);
		Emulator.waitState(61);
		upload();
		assertEquals(40, SketchScreen.loadedWidth);
		assertEquals(30, SketchScreen.loadedHeight);
		int[] shown = new int[40 * 30];
		SketchScreen.sharedImage.getRGB(shown, 0, 40, 0, 0, 40, 30);
		// 5 * 40 + 5 is row 5, column 5, in the left half; 5 * 40 + 35 is column 35, in the right
		// half. The mask drops alpha.
		assertEquals(0x2040C0, shown[5 * 40 + 5] & 0xFFFFFF);
		assertEquals(0xE0C020, shown[5 * 40 + 35] & 0xFFFFFF);
		String name = ImageUploader.imageName;
		assertTrue(new File(Emulator.serverDir, name).isFile());
		BufferedImage png = ImageIO.read(new File(Emulator.serverDir, name.replace(".jpeg", ".png")));
		assertEquals(0x2040C0, png.getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0xE0C020, png.getRGB(35, 5) & 0xFFFFFF);
		mail();
		assertTrue(SketchScreen.uploadSucceeded);
		assertTrue(Files.readAllLines(new File(Emulator.serverDir, "outbox.txt").toPath())
				.contains("Camera|Eng|tester|JAM|" + name + "|AD@GJ.MP|GJ@AD.PM"));
		Emulator.press(FIRE);
		Emulator.waitState(70);
	}

	@Test
	public void aRefusedMailLeavesTheNextUploadWorking() throws Exception {
		File outbox = new File(Emulator.serverDir, "outbox.txt");
		outbox.delete();
		outbox.mkdir(); // the server answers 500 when it can't write the mail
		try {
			upload();
			mail();
			assertFalse(SketchScreen.uploadSucceeded);
		} finally {
			// Removing the directory in finally lets the server write mail again even if the
			// assertion fails.
			outbox.delete();
		}
		Emulator.press(FIRE);
		camera();
		upload();
	}

	@Test
	public void anUploadFailsWhileTheServerIsDown() throws Exception {
		Emulator.press(FIRE);
		Emulator.waitState(62);
		Emulator.press(FIRE);
		Emulator.waitState(66);
		// The server stops after Yes, so the upload meets it down; finally restarts it for the
		// tests that follow.
		Emulator.stopServer();
		try {
			Emulator.press(FIRE);
			Emulator.waitFor(69, 10000);
		} finally {
			Emulator.startServer();
		}
		Emulator.press(FIRE);
		Emulator.waitState(70);
	}

	@Test
	public void aFailedSnapshotOpensTheViewfinderAgain() throws Exception {
		System.setProperty("camera.image", new File(Emulator.serverDir, "missing.png").getPath());
		SketchScreen.errorMessage = null;
		Emulator.press(FIRE);
		Emulator.waitState(61);
		// errorMessage was cleared first, so this proves that the failure set it again.
		assertEquals(AppController.strings[98], SketchScreen.errorMessage);
		assertNotNull(VideoCaptureCanvas.capturePlayer);
		Emulator.press(SOFT_RIGHT);
		Emulator.waitState(70);
	}

	/**
	 * Snapshot, Yes, and the upload to the picture screen.
	 */
	private static void upload() throws InterruptedException {
		Emulator.press(FIRE);
		Emulator.waitState(62);
		Emulator.press(FIRE);
		Emulator.waitState(66);
		Emulator.press(FIRE);
		Emulator.waitFor(65, 10000);
	}

	/**
	 * From the picture to the mail form, filled in and sent.
	 */
	private static void mail() throws InterruptedException {
		Emulator.press(FIRE);
		Emulator.waitState(67);
		Emulator.type("526");
		// Runs the game loop on its own thread: each frame polls the keys, passes the update to
		// whatever owns the current state number, then repaints and sleeps out the rest of 50 ms.
		// Every state change goes through setState, which resolves the redirect states, clears the
		// keys, runs the enter routine and then resets the state timers. The key callbacks read
		// the same static state, so they act within the loop's frame.
		Emulator.press(DOWN);
		Emulator.type("231145167");
		Emulator.press(DOWN);
		Emulator.type("451123176");
		Emulator.press(SOFT_LEFT);
		Emulator.waitState(68);
	}
}
