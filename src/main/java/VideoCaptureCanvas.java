/*
 * Shows the camera's live video on a full-screen canvas and hands out still frames from it.
 * captureSnapshot and stopCapture use the static player and control left by startCapture.
 * stopCapture returns the display to KeyPoller.canvas, and key presses are passed on to that
 * canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureCanvas extends Canvas
{
	public static VideoControl videoControl = null;

	public static Player capturePlayer = null;

    public static VideoCaptureCanvas instance = null;
	/**
	 * Creates the canvas once but a new capture player on every call. A failure closes the player,
	 * so the camera is free for the next call, and the display switches only if setup reaches that
	 * step.
	 */
	public static void startCapture()
	{
        if(instance == null)
        {
            instance = new VideoCaptureCanvas();
        }
		try
		{
			capturePlayer =
					Manager.createPlayer("capture://video");
			capturePlayer.realize();

			videoControl = (VideoControl) capturePlayer
							.getControl("javax.microedition.media.control.VideoControl");

			if (videoControl == null)
				throw new Exception("No Video Control for capturing!");

            instance.setFullScreenMode(true);
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                        instance);
			videoControl.setDisplayLocation(0, 0);

			try
			{
				// A device that rejects this size keeps its default video size, and setup
				// continues.
				videoControl.setDisplaySize(176, 192);
			}
			catch (Exception e5) {
			}
			videoControl.setVisible(true);
			AppController.display.setCurrent(instance);
			capturePlayer.start();
		}
		catch (Exception e)
		{
			if (capturePlayer != null)
				capturePlayer.close();
		}
        
	}
 public final void paint(Graphics g) {

     
     DrawUtil.graphics = g;
     g.setColor(0);
     g.fillRect(0, 0, 176, 208);
     // Draws sprite 17 at x 0, 37, 74, 111 and 148 along y 183.
     for(int i=0;i<176;i +=37)
     {
    	 DrawUtil.drawSprite(17,i,183,0,0);
     }
     AppController.setSoftKeys(132,133);
 }
 
	
	/**
	 * Clears both statics, so captureSnapshot needs another startCapture first.
	 */
	public static void stopCapture()
	{
		videoControl.setVisible(false);
		capturePlayer.close();
        capturePlayer = null;
		videoControl = null;
        AppController.display.setCurrent(KeyPoller.canvas);
       
	}
	
	public static byte[] captureSnapshot()
	{
		byte[] data = null;
		
		try
		{
			
			// A null encoding asks for the device's default format; any exception returns null
			// instead of bytes.
			data = videoControl.getSnapshot(null);
			
		}
		catch(Exception e)
		{
			
		}
		
		return data;
	}

	public final void keyPressed(int keyCode) {
        KeyPoller.canvas.keyPressed(keyCode);

	}
	 
}
