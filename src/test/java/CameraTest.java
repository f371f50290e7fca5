import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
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

	static int port;
	static File dir;
	static File photo;
	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		dir = Files.createTempDirectory("server").toFile();
		photo = new File(dir, "camera.png");
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				image.setRGB(x, y, x < 20 ? 0x2040C0 : 0xE0C020);
			}
		}
		ImageIO.write(image, "png", photo);
		server = Emulator.startServer(port, dir);
		Emulator.start("Server-URL: http://127.0.0.1:" + port + "/", "Server-User: tester");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Before
	public void camera() throws Exception {
		System.setProperty("camera.image", photo.getPath());
		Emulator.waitState(70);
		Emulator.menu(191);
		Emulator.waitState(61);
	}

	@Test
	public void takesUploadsAndMailsAPhoto() throws Exception {
		Emulator.press(FIRE);
		Emulator.waitState(62);
		Emulator.press(SOFT_RIGHT);
		Emulator.waitState(61);
		Emulator.press(FIRE);
		Emulator.waitState(62);
		assertEquals(40, SketchScreen.loadedWidth);
		assertEquals(30, SketchScreen.loadedHeight);
		Emulator.press(FIRE);
		Emulator.waitState(66);
		Emulator.press(FIRE);
		Emulator.waitFor(65, 10000);
		int[] shown = new int[40 * 30];
		SketchScreen.sharedImage.getRGB(shown, 0, 40, 0, 0, 40, 30);
		assertEquals(0x2040C0, shown[5 * 40 + 5] & 0xFFFFFF);
		assertEquals(0xE0C020, shown[5 * 40 + 35] & 0xFFFFFF);
		String name = ImageUploader.imageName;
		assertTrue(new File(dir, name).isFile());
		BufferedImage png = ImageIO.read(new File(dir, name.replace(".jpeg", ".png")));
		assertEquals(0x2040C0, png.getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0xE0C020, png.getRGB(35, 5) & 0xFFFFFF);
		Emulator.press(FIRE);
		Emulator.waitState(67);
		Emulator.type("526");
		Emulator.press(DOWN);
		Emulator.type("231145167");
		Emulator.press(DOWN);
		Emulator.type("451123176");
		Emulator.press(SOFT_LEFT);
		Emulator.waitState(68);
		assertTrue(SketchScreen.uploadSucceeded);
		assertTrue(Files.readAllLines(new File(dir, "outbox.txt").toPath())
				.contains("Camera|Eng|tester|JAM|" + name + "|AD@GJ.MP|GJ@AD.PM"));
		Emulator.press(FIRE);
		Emulator.waitState(70);
	}

	@Test
	public void anUploadFailsWhileTheServerIsDown() throws Exception {
		Emulator.press(FIRE);
		Emulator.waitState(62);
		Emulator.press(FIRE);
		Emulator.waitState(66);
		stopServer();
		try {
			Emulator.press(FIRE);
			Emulator.waitFor(69, 10000);
		} finally {
			server = Emulator.startServer(port, dir);
		}
		Emulator.press(FIRE);
		Emulator.waitState(70);
	}

	@Test
	public void aFailedSnapshotOpensTheViewfinderAgain() throws Exception {
		System.setProperty("camera.image", new File(dir, "missing.png").getPath());
		SketchScreen.errorMessage = null;
		Emulator.press(FIRE);
		Emulator.waitState(61);
		assertEquals(AppController.strings[98], SketchScreen.errorMessage);
		assertNotNull(VideoCaptureCanvas.capturePlayer);
		Emulator.press(SOFT_RIGHT);
		Emulator.waitState(70);
	}

	private static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}
}
