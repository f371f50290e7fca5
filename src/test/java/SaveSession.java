import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * One run of the MIDlet in a JVM of its own, with its record stores in files under user.home (the
 * later --rms wins over the --rms memory that Headless puts first). It starts at the main menu with
 * the MIDlet-Version of the first argument, plays the steps named by the others, prints what a
 * restart must find as name=value lines and leaves by the menu's Exit (--quit ends the JVM with 0;
 * a failed step, or an Exit that does not end it, ends it with 1).
 * Steps: "clear" clears stage 1 of a new game and quits to the menu; "sketch" draws in slot 3, the
 * first empty one, and saves it by "save and exit".
 */
public final class SaveSession {

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.exit(1);
	}

	private static void run(String[] args) throws Exception {
		File jad = new File(System.getProperty("user.home"), "eas.jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: EtchASketch, , EtchASketch\nMIDlet-Name: EtchASketch\nMIDlet-Vendor: EtchASketch\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\nMIDlet-Version: " + args[0] + "\n");
		out.close();
		Headless.main(new String[] { "--rms", "file", "--quit", "--resizableDevice", "176", "208", "--appclassloader",
				"system", "EtchASketch", "--propertiesjad", jad.getPath() });
		Emulator.waitState(70);
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("clear")) {
				clearStage();
			} else {
				drawSketch();
			}
		}
		boolean resumable = false;
		for (short[] row : MenuWidget.labels) {
			resumable |= row[0] == 187;
		}
		System.out.println("continue=" + resumable);
		System.out.println("level=" + OverlayPanel.savedLevel);
		System.out.println("lives=" + OverlayPanel.savedLives);
		System.out.println("score=" + OverlayPanel.savedScore);
		System.out.println("best0=" + BackgroundPainter.levelBests[0]);
		System.out.println("slot3=" + SketchScreen.slotLengths[3]);
		System.out.flush();
		Emulator.menu(192);
		Thread.sleep(10000);
	}

	private static void clearStage() throws InterruptedException {
		Emulator.newGame();
		Emulator.clearStage();
		Thread.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(22);
		Emulator.quitGame();
	}

	private static void drawSketch() throws InterruptedException {
		Emulator.menu(190);
		Emulator.waitState(52);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(51);
		Emulator.press(Emulator.FIRE);
		Emulator.hold(Emulator.RIGHT, 500);
		Emulator.hold(Emulator.DOWN, 500);
		Emulator.press(Emulator.SOFT_RIGHT);
		for (int i = 0; i < 6; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(52);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(70);
	}
}
