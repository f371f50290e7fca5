/*
 * Checks that progress, stage bests and sketches outlast a restart, and that a record written
 * under another MIDlet-Version is ignored. It does this by running SaveSession twice in child JVMs
 * and reading the name=value lines each run prints. The TemporaryFolder rule gives each test a
 * fresh home, so the two sessions of one test share record stores but different tests do not. The
 * two sound tests instead run the emulator inside this JVM, started once and shared between them.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Static because JUnit makes a new SaveTest for each test, and the in-process emulator must
	 * start only once per JVM.
	 */
	private static boolean started;

	@Test
	public void progressBestsAndSketchesAreKeptAcrossARestart() throws Exception {
		// Clearing stage 1 moves the saved level to 1 and sets a best for stage 0; the sketch step
		// fills slot 3, so neither value may still be 0.
		Map<String, String> saved = session("1.0.0", "clear", "sketch");
		assertEquals("1", saved.get("level"));
		assertNotEquals("0", saved.get("best0"));
		assertNotEquals("0", saved.get("slot3"));
		// Same version and same home folder, so this run loads what the first run stored.
		Map<String, String> restarted = session("1.0.0");
		assertEquals("true", restarted.get("continue"));
		for (String name : new String[] { "level", "lives", "score", "best0", "slot3" }) {
			assertEquals(name, saved.get(name), restarted.get(name));
		}
	}

	@Test
	public void aRecordOfAnotherVersionIsIgnored() throws Exception {
		assertEquals("1", session("1.0.0", "clear").get("level"));
		// Only the version differs from the first run, yet nothing is resumed and the level reads
		// 0.
		Map<String, String> restarted = session("2.0.0");
		assertEquals("false", restarted.get("continue"));
		assertEquals("0", restarted.get("level"));
	}

	@Test
	public void soundPlayerHoldsEachSoundResourceWhole() throws Exception {
		start();
		// Each of the 13 held sounds must match its resource byte for byte and also the size that
		// EtchASketch records for it.
		assertEquals(13, SoundPlayer.sounds.length);
		for (int i = 0; i < 13; i++) {
			byte[] resource = read(EtchASketch.class.getResourceAsStream(EtchASketch.soundNames[i]));
			assertEquals(EtchASketch.soundNames[i], EtchASketch.soundSizes[i], resource.length);
			assertArrayEquals(EtchASketch.soundNames[i], resource, SoundPlayer.sounds[i]);
		}
	}

	@Test
	public void musicIsRequestedUntilSoundIsTurnedOff() throws Exception {
		start();
		Emulator.menu(186);
		Emulator.waitState(29);
		// State 29 requests sound 4 and state 22 sound 1; the key presses after that end back at
		// the main menu (state 70), and opening the sketch toy must leave currentSound unchanged.
		assertEquals(4, SoundPlayer.currentSound);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);
		assertEquals(1, SoundPlayer.currentSound);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(70);
		int before = SoundPlayer.currentSound;
		Emulator.menu(190);
		Emulator.waitState(52);
		assertEquals(before, SoundPlayer.currentSound);
	}

	private static void start() throws Exception {
		if (!started) {
			Emulator.start();
			started = true;
		}
	}

	/**
	 * Runs SaveSession in a JVM of its own with record stores under the test's home, and returns
	 * the values it printed.
	 */
	private Map<String, String> session(String version, String... steps) throws Exception {
		// user.home points the child's file record stores at this test's folder, and the same
		// class path lets it load SaveSession and the game.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home.getRoot(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "SaveSession", version));
		command.addAll(Arrays.asList(steps));
		// Stderr goes to a file, so only stdout is read here; it is read to its end before
		// waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectError(new File(home.getRoot(), "err.txt")).start();
		Map<String, String> values = new HashMap<String, String>();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			int eq = line.indexOf('=');
			// Requiring eq > 0 drops lines with no name; for example, "level=1" stores level as
			// "1", and a repeated name keeps its last value.
			if (eq > 0) {
				values.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		// SaveSession exits with 0 only when the menu's Exit ends the JVM through --quit.
		assertEquals("the session ends by Exit", 0, process.waitFor());
		return values;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		in.close();
		return bytes.toByteArray();
	}
}
