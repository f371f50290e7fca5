import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. midlet is set in the constructor, before any other class is
 * touched, since SketchScreen's and SaveManager's static init read it.
 */
public final class EtchASketch extends MIDlet {

	public static EtchASketch midlet;

	/**
	 * The sound resources SoundPlayer plays by index, and the byte length of each.
	 */
	public static final String[] soundNames = { "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "/s5.mid",
			"/s6.mid", "/s7.mid", "/s8.mid", "/s9.mid", "/s10.mid", "/s11.mid", "/s12.mid" };
	public static final int[] soundSizes = { 190, 269, 68, 68, 101, 68, 52, 52, 44, 52, 60, 52, 52 };

	private boolean started;

	public EtchASketch() {
		midlet = this;
	}

	/**
	 * Builds everything once; a resume after pauseApp only shows the canvas again.
	 */
	protected void startApp() {
		if (!started) {
			started = true;
			AppController.display = Display.getDisplay(this);
			AppController.serverUrl = getAppProperty("Server-URL");
			AppController.userId = getAppProperty("Server-User");
			KeyPoller.canvas = new AppController();
			SaveManager.readStringTable(0, AppController.strings, null);
			for (int i = 0; i < 4; i++) {
				SaveManager.loadData(i);
			}
			OverlayPanel.loadLevelData();
			try {
				new SoundPlayer(soundNames, soundSizes);
			} catch (Exception e) {
			}
			AppController.setState(70);
			new Thread(KeyPoller.canvas).start();
		}
		AppController.display.setCurrent(KeyPoller.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		AppController.running = false;
	}
}
