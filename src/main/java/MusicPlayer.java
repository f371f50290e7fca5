/*
 * Keeps MIDI tracks in memory and plays one at a time through a single static Player. The
 * constructor reads every named resource into midiData. play swaps players only when the track
 * number changes, loops track 0, and applies the current volume level on each call. stop releases
 * the player only while it is running.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    public static ByteArrayInputStream midiStream  = null;
    public static byte[][] midiData;
    public static String[] midiNames; //this is for names of audio
    public static Player player = null;
    private static VolumeControl volumeControl;
    
    public static boolean enabled = true;
    public static final int []volumeLevels = { 0, 30, 60, 90 };
    /**
     * Starts at the last index, so the first volume set is 90.
     */
    public static int volumeIndex = volumeLevels.length-1;
    
    public MusicPlayer() { }

    public MusicPlayer(String[] dataNames, int[] counts) throws Exception
    {
        midiNames = dataNames;

        // load the Audio data
        midiData = new byte[midiNames.length][];
        for(byte i=0;i < midiData.length;i++)
		midiData[i] = loadTrack(midiNames[i], counts[i]); 
    }

    public static int currentTrack = -1;

	public static final void play(int track)
	{
		if(enabled)
		{
			// Asking for the current track again skips the reload and only restarts the existing
			// player.
			if(currentTrack != track)
			{
				try {
					if(player != null){
						if(player.getState() == Player.STARTED) {
							try {
								player.stop();
							} catch (Exception e) {
							}
						}
						player.close();
						player = null;
					}
					midiStream = new ByteArrayInputStream(midiData[track]);
					try {
						player = Manager.createPlayer(midiStream, "audio/midi");
						player.realize();
						midiStream = null;
					} catch (Exception e) {	
						System.out.println("e=="+e);
						e.printStackTrace();
						// Nothing is marked current, so the next call tries this track again.
						currentTrack = -1;
						return;
					}
	
					if (track == 0) {
						player.setLoopCount(-1);
					}

				} catch (Exception e) {
				}
			}

			if(player != null){
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
				if(volumeControl != null){
					volumeControl.setLevel(volumeLevels[volumeIndex]);
				}
			}

			try {
				player.start();
			} catch (Exception e) {
			}
			// Recorded even if start threw, so a repeat call will not rebuild the player.
			currentTrack = track;
		}
    }

    public static final void stop(){
    	if(null != player) {
			// A realized or paused player is kept, and currentTrack is left as it is.
			if(Player.STARTED == player.getState()){
				player.close();
				player = null;
				currentTrack = -1;
			}
		}
	}

    /** load the sound data into the MIDI array coresponding to the track number */
    private byte[] loadTrack(String dataName, int count) throws Exception {

		// read the data from a JAR file
        byte clip[] = new byte[count];
        InputStream is = this.getClass().getResourceAsStream(dataName);
	        // read in the data
        try {
		    // Reads until count bytes arrive or read returns zero or less. A shorter resource
		    // leaves trailing zeros: count 100 with 80 bytes available leaves indices 80 to 99 at
		    // 0.
		    for (int n = 0, read; n < count && (read = is.read(clip, n, count - n)) > 0; n += read) {
		    }
		} finally {	is.close(); }
            
		return clip;
    }
}
