import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator in this JVM (each test class has a JVM of
 * its own) and sends it keys as the phone's keypad would.
 */
public final class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The game's server stand-in: its port and the folder of its files.
	 */
	public static int port;
	public static File serverDir;
	private static Process server;

	/**
	 * Writes a JAD with the given extra lines and starts the MIDlet at its main menu, with record
	 * stores in a home folder of its own that goes at exit.
	 */
	public static void start(String... jadLines) throws Exception {
		File home = temporaryFolder("home");
		System.setProperty("user.home", home.getPath());
		File jad = File.createTempFile("eas", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: EtchASketch, , EtchASketch\nMIDlet-Name: EtchASketch\nMIDlet-Vendor: EtchASketch\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n");
		boolean version = false;
		for (String line : jadLines) {
			out.write(line + "\n");
			version |= line.startsWith("MIDlet-Version");
		}
		if (!version) {
			out.write("MIDlet-Version: 1.0.0\n");
		}
		out.close();
		Headless.main(new String[] { "--resizableDevice", "176", "208", "--appclassloader", "system", "EtchASketch",
				"--propertiesjad", jad.getPath() });
		waitState(70);
	}

	public static void press(int keyCode) throws InterruptedException {
		hold(keyCode, 80);
	}

	public static void hold(int keyCode, long millis) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/**
	 * Types text on the keypad: the digit key, pressed as often as the letter's place on it.
	 */
	public static void type(String keys) throws InterruptedException {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	public static void waitState(int state) throws InterruptedException {
		waitFor(state, 10000);
	}

	public static void waitFor(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (AppController.state != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + AppController.state + ", expected " + state);
			}
			Thread.sleep(20);
		}
		Thread.sleep(120);
	}

	/**
	 * Picks the main menu's row showing the given string id.
	 */
	public static void menu(int stringId) throws InterruptedException {
		while (MenuWidget.labels[MenuWidget.selectedIndex][0] != stringId) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From the menu to the first stage's play, skipping the story.
	 */
	public static void newGame() throws InterruptedException {
		menu(186);
		waitState(29);
		press(SOFT_RIGHT);
		waitState(23);
	}

	/**
	 * The debug key clears the stage at once.
	 */
	public static void clearStage() throws InterruptedException {
		BackgroundPainter.bonusEnabled = true;
		press('*');
		waitState(26);
	}

	/**
	 * Pause menu, Quit (the row above Resume), then Yes (right of No) in the confirmation.
	 */
	public static void quitGame() throws InterruptedException {
		press(SOFT_RIGHT);
		press(UP);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		waitState(70);
	}

	/**
	 * Starts the server on a free port, then the MIDlet with its JAD pointing there.
	 */
	public static void startWithServer() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		serverDir = temporaryFolder("server");
		startServer();
		start("Server-URL: http://127.0.0.1:" + port + "/", "Server-User: tester");
	}

	/**
	 * The server has no stop, so it runs in a child process that stopServer ends.
	 */
	public static void startServer() throws Exception {
		String classes = new File(GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getPath();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "GameServer",
				"" + port, serverDir.getPath()).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File(serverDir, "server.log"))).start();
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the server does not answer");
				}
			}
		}
	}

	public static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	private static File temporaryFolder(String name) throws IOException {
		File folder = Files.createTempDirectory(name).toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
		return folder;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage()).getImage();
	}
}
