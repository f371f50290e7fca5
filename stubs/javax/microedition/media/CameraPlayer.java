// Stands in for the phone's camera player ("capture://video"); the emulator has none.
package javax.microedition.media;

import java.util.Vector;

final class CameraPlayer implements Player
{
	private int state = UNREALIZED;
	private final CameraVideoControl videoControl = new CameraVideoControl();
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

	private void checkOpen()
	{
		if (state == CLOSED)
			throw new IllegalStateException("closed");
	}

	private void notifyListeners(String event)
	{
		for (int i = 0; i < listeners.size(); i++)
			listeners.elementAt(i).playerUpdate(this, event, null);
	}

	public synchronized void realize() throws MediaException
	{
		checkOpen();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException
	{
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException
	{
		prefetch();
		if (state == PREFETCHED)
		{
			state = STARTED;
			notifyListeners(PlayerListener.STARTED);
		}
	}

	public synchronized void stop() throws MediaException
	{
		checkOpen();
		if (state == STARTED)
		{
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED);
		}
	}

	public synchronized void deallocate()
	{
		checkOpen();
		if (state == STARTED)
			notifyListeners(PlayerListener.STOPPED);
		if (state == STARTED || state == PREFETCHED)
			state = REALIZED;
	}

	public synchronized void close()
	{
		if (state == CLOSED)
			return;
		state = CLOSED;
		notifyListeners(PlayerListener.CLOSED);
		listeners.removeAllElements();
	}

	public long setMediaTime(long now) throws MediaException
	{
		checkOpen();
		throw new MediaException("live capture");
	}

	public long getMediaTime()
	{
		checkOpen();
		return TIME_UNKNOWN;
	}

	public int getState()
	{
		return state;
	}

	public long getDuration()
	{
		checkOpen();
		return TIME_UNKNOWN;
	}

	public String getContentType()
	{
		checkOpen();
		return "video/x-capture";
	}

	public void setLoopCount(int count)
	{
		// The count is ignored here, unlike JSR-135, which throws IllegalArgumentException for a
		// count of 0 and IllegalStateException while started.
		checkOpen();
	}

	public void addPlayerListener(PlayerListener listener)
	{
		checkOpen();
		if (listener != null)
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener)
	{
		checkOpen();
		listeners.removeElement(listener);
	}

	public Control[] getControls()
	{
		checkUsable();
		return new Control[] { videoControl };
	}

	public Control getControl(String type)
	{
		checkUsable();
		if ("javax.microedition.media.control.VideoControl".equals(type) || "VideoControl".equals(type))
			return videoControl;
		return null;
	}

	// JSR-135: controls may not be asked for before realize() or after close().
	private void checkUsable()
	{
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException("not realized");
	}
}
