// Stands in for the emulator's Manager, adding the phone's camera ("capture://video"); the emulator has none.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol)
	{
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType)
	{
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if ("capture://video".equals(locator))
			return new CameraPlayer();
		// Any other locator, null included, gives null here, unlike JSR-135, which throws
		// MediaException for an unsupported locator and IllegalArgumentException for null.
		return null;
	}

	// Same as the emulator's Manager: a null type throws NullPointerException there too.
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
		{
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi"))
		{
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException
	{
		pcTone.play(note, duration, volume);
	}
}
