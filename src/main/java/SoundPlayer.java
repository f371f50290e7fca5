import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds and players are static, so the last constructed instance sets them for the whole program;
 * the no-argument constructor leaves them untouched.
 */
public final class SoundPlayer {
	public static byte[][] sounds;

	public static String[] resourceNames;

	public SoundPlayer() {
	}

	/**
	 * sizes[b] is the byte length read for names[b], so sizes needs at least as many entries as
	 * names. A failed player creation is ignored and leaves that dedicated player null, which
	 * playSound then skips.
	 */
	public SoundPlayer(String[] names, int[] sizes) throws Exception {
		resourceNames = names;
		sounds = new byte[resourceNames.length][];
		// With a byte counter, at most 127 sounds can be loaded.
		for (byte b = 0; b < sounds.length; b++) {
			sounds[b] = readResource(resourceNames[b], sizes[b]);
			// reads the resource and creates a dedicated player for some of
			// the sounds
			try {
				if (b == 8) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player8 = Manager.createPlayer(currentStream, "audio/midi");
				} else if (b == 5) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player5 = Manager.createPlayer(currentStream, "audio/midi");
				} else if (b == 6) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player6 = Manager.createPlayer(currentStream, "audio/midi");
				} else if (b == 7) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player7 = Manager.createPlayer(currentStream, "audio/midi");
				} else if (b == 9) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player9 = Manager.createPlayer(currentStream, "audio/midi");
				} else if (b == 12) {
					currentStream = new ByteArrayInputStream(sounds[b]);
					player12 = Manager
							.createPlayer(currentStream, "audio/midi");
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The buffer is always len bytes; reads go on until it is full or the resource ends, and a
	 * shorter resource leaves the tail zero. A missing resource gives a null stream, so the call
	 * throws and the constructor fails.
	 */
	private byte[] readResource(String name, int len) throws Exception {
		byte[] buffer = new byte[len];
		InputStream is = getClass().getResourceAsStream(name);
		try {
			for (int n = 0, read; n < len && (read = is.read(buffer, n, len - n)) > 0; n += read) {
			}
		} finally {
			is.close();
		}
		return buffer;
	}

	public static ByteArrayInputStream currentStream = null;

	/**
	 * Player used for the sounds that have no dedicated player.
	 */
	public static Player currentPlayer = null;
	/**
	 * Shared by all players; it holds the control of whichever player was started last.
	 */
	private static VolumeControl volumeControl;
	/**
	 * Whether sound is on or off.
	 */
	public static boolean soundEnabled = true;

	/**
	 * Volume levels that can be set on a player.
	 */
	public static final int[] volumeLevels = { 0, 30, 70, 80 };

	/**
	 * Index into volumeLevels of the level in use; starts at the loudest.
	 */
	public static int lastVolumeIndex = volumeLevels.length - 1;

	/**
	 * Dedicated players for sounds 8, 9 and 12.
	 */
	public static Player player8;
	public static Player player9;
	public static Player player12;

	/**
	 * Dedicated players for sounds 5, 6 and 7.
	 */
	public static Player player5;
	public static Player player6;
	public static Player player7;
	/**
	 * Index of the sound last started, or -1.
	 */
	public static int currentSound = -1;

	/**
	 * Plays the sound with the given index, if sound is enabled.
	 * 
	 * @param nsound
	 *            index of the sound to play
	 */
	public static final void playSound(int nsound) {
		// Sounds 5 to 9 and 12 use their own players: they are not restarted while playing and do
		// not stop the shared player.
		if (soundEnabled == true) {
			if (nsound == 5) {
				try {
					// realize returns at once on an already realized player, so repeated plays
					// only pay the cost once.
					if (player5 != null && player5.getState() != Player.STARTED) {
						if (player5 != null) {
							player5.realize();
							volumeControl = (VolumeControl) player5
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player5.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (nsound == 6) {
				try {
					if (player6 != null && player6.getState() != Player.STARTED) {
						if (player6 != null) {
							player6.realize();
							volumeControl = (VolumeControl) player6
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player6.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (nsound == 7) {
				try {
					if (player7 != null && player7.getState() != Player.STARTED) {
						if (player7 != null) {
							player7.realize();
							volumeControl = (VolumeControl) player7
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player7.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if ((nsound == 8)) {
				try {
					if (player8 != null
							&& player8.getState() != Player.STARTED) {
						if (player8 != null) {
							player8.realize();
							volumeControl = (VolumeControl) player8
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player8.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					System.out.println("in rebound");
					e.printStackTrace();
				}
			} else if ((nsound == 9)) {
				try {
					if (player9 != null
							&& player9.getState() != Player.STARTED) {
						if (player9 != null) {
							player9.realize();
							volumeControl = (VolumeControl) player9
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player9.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					System.out.println("in sounddestroy");
					e.printStackTrace();
				}
			} else if ((nsound == 12)) {
				try {
					if (player12 != null
							&& player12.getState() != Player.STARTED) {
						if (player12 != null) {
							player12.realize();
							volumeControl = (VolumeControl) player12
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}
						player12.start();

						currentSound = nsound;
					}
				} catch (Exception e) {
					System.out.println("in soundpowerup");
					e.printStackTrace();
				}
			} else {

				// Because the dedicated sounds also set currentSound, requesting the same shared
				// sound twice in a row does nothing.
				if (currentSound != nsound) {

					/*
					 * If the player is currently running, then stop it first.
					 */
					try {
						if (currentPlayer != null) {

							/*
							 * We need to stop the player regardless of which
							 * sound it is playing.
							 */
							if (currentPlayer.getState() == Player.STARTED) {
								try {
									/*
									 * Do not stop the looping sound 0 if it
									 * is requested again
									 */
									if (currentSound == 0
											&& nsound == 0) {
										return;
									}
									currentPlayer.stop();
								} catch (Exception ex) {
								}
							}
							// The old player is released before the new one is made, and a
							// failed creation leaves none to restart.
							currentPlayer.close();
							currentPlayer = null;
						}

						/*
						 * at this stage, nSound is a new value and the sound
						 * will be played
						 */
						try {
							currentStream = new ByteArrayInputStream(
									sounds[nsound]);
							currentPlayer = Manager.createPlayer(
									currentStream, "audio/midi");
							currentPlayer.realize();
							currentStream = null;
						} catch (Exception ex) {
							System.out.println("Exception in playing "
									+ ex);
							ex.printStackTrace();
						}
						/*
						 * sound 0 loops forever
						 */
						if (nsound == 0) {
							// setLoopCount must come before start; a started player rejects it.
							currentPlayer.setLoopCount(-1);
						}
					} catch (Exception ex) {
					}

					/*
					 * set the volume now
					 */
					try {
						if (currentPlayer != null) {
							volumeControl = (VolumeControl) currentPlayer
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl
										.setLevel(volumeLevels[lastVolumeIndex]);
						}

						// If creating the player failed this throws and is ignored, yet
						// currentSound below still records nsound, so the same request is not
						// retried until another sound is played.
						currentPlayer.start();

					} catch (Exception ex) {
					}

					/*
					 * set the current sound
					 */
					currentSound = nsound;
				}

			}
		}
	}

	/**
	 * Only the shared player is closed, and only while it is playing; dedicated players keep
	 * running, and a stopped shared player keeps currentSound.
	 */
	public static final void stopSound() {
		if (null != currentPlayer) {

			try {
				if (Player.STARTED == currentPlayer.getState()) {

					currentPlayer.close();
					currentPlayer = null;
					currentSound = -1;
				}
			} catch (Exception ex) {
			}
		}
	}
}
