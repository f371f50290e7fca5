/*
 * Sends image bytes to the server on a worker thread and, in one mode, fetches a scaled copy back.
 * The constructor stores the bytes in a static field and starts the thread. run polls
 * AppController.state until it is 55 or 64, then calls uploadImage, calls downloadImage as well
 * for 64, and stops. uploadImage posts a body of a generated file name plus the bytes and keeps
 * that name in imageName, which downloadImage turns into a PNG address. Upload failures, non-200
 * replies and cancellation all set ServerStatus.state to 6.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUploader implements Runnable
{	
	public static Thread worker;
	public static HttpConnection connection = null;
	public InputStream iStrm = null;
	public static int responseCode = -1;
	public static byte[] imageData;
	public static boolean stopped = false;
	public static String imageName;
	public static String pngName ;
	
	public static boolean uploaded;

	
	/**
	 * Both stopped and uploaded take the finished flag, so passing true makes run return at once.
	 * The fields are static, so a newer instance replaces the bytes and flags that an older worker
	 * may still be reading.
	 */
	public ImageUploader(boolean finished, byte[] imageDataBytes)
	{
		stopped = finished;
		uploaded = stopped;
		imageData = imageDataBytes;
		worker = new Thread(this);
		worker.start();
	}

	public final void run()
	{
		// Spins without sleeping; any state other than 55 or 64 keeps the loop polling.
		while (!stopped)
		{
			switch (AppController.state)
			{
			case 55:

				uploadImage();
				stopped = true;
				
				break;
			case 64:

				// uploadImage catches its own exceptions; the download is tried only after the
				// upload succeeded, and only when no image is cached yet.
				uploadImage();
				if(SketchScreen.sharedImage == null && uploaded)
				{
					SketchScreen.sharedImage = downloadImage();
				}					
				stopped = true;
				break;
			}
		}
	}

	private void uploadImage()
	{
		DataOutputStream out = null;
		String imageUrl =AppController.serverUrl+ "uploadImageClass";
		System.out.println("url--"+imageUrl);
		
		try
		{
			if (connection != null)
				connection = null;
			
			if(!SketchScreen.uploadCancelled)
			connection = (HttpConnection) Connector.open(imageUrl,
					Connector.READ_WRITE);
			// A random long doubled and offset by the clock gives the base name; imageName is kept
			// static so downloadImage can reuse it.
			long imgNumber = new Random().nextLong();
			imgNumber = Math.abs(imgNumber * 2 + System.currentTimeMillis());
			
			// the upload body is "fileName|" followed by the image bytes
			imageName = imgNumber + ".jpeg";
			String nameField = imageName+"|";
			byte[] nameBytes =nameField.getBytes();
			byte[] imageBytes =imageData;
			System.out.println("data1: "+imageBytes.length);
			// Example: the name field "123.jpeg|" is 9 bytes, and with a 1000-byte image the body
			// is 1009 bytes, with the image starting at index 9.
			byte[] uploadData = new byte[nameBytes.length + imageBytes.length];
			for(int i=0; i<nameBytes.length ; i++)
			{
				uploadData[i] = nameBytes[i];
			}
			for(int i=0; i<imageBytes.length ; i++)
			{
				uploadData[i + nameBytes.length] = imageBytes[i];
			}
			
			System.out.println("data1 length: "+uploadData.length);

			if(!SketchScreen.uploadCancelled && nameBytes != null)
			{
				if(!SketchScreen.uploadCancelled)
				{
					connection.setRequestMethod(HttpConnection.POST);
					connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				}
				if(!SketchScreen.uploadCancelled)
				{connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length",String.valueOf(uploadData.length));}
				if(!SketchScreen.uploadCancelled)
				out = connection.openDataOutputStream();
				if(!SketchScreen.uploadCancelled)
				out.write(uploadData);
				System.out.println("coming here***************");
			}
			// A cancel replaces the server reply with 408, which takes the non-200 branch below.
			if(!SketchScreen.uploadCancelled)
			responseCode = connection.getResponseCode();
			else
				responseCode = 408;
			if(responseCode != 200)
			{
				ServerStatus.state = 6;
				throw new IOException("Http Response Code:" + responseCode);
			}

			else
			{			
				System.out.println("Main.ms_iFrame + imageUploaded:"+AppController.animTick);
				// uploaded is set only on a 200; ServerStatus.state is left unchanged on success.
				this.uploaded = true;
				System.out.println("Jordan...Image uploaded Successfully...");
			}
			 // Opened only after a 200, then closed in the finally block along with the output
			 // stream and connection; errors while closing are ignored.
			 iStrm = connection.openInputStream();
		}

		catch (Exception e)
		{
			ServerStatus.state = 6;
			System.out.println(" WHAt "+e);
		}
		finally
		{
			try
			{
				if (iStrm != null)
					iStrm.close();
				if (out != null)
					out.close();
				connection.close();
			}
			catch (Exception j)
			{
				;
			}
		}

	}
	
	/**
	 * Cuts the five characters ".jpeg" off imageName and asks the server for the .png with the
	 * same number, so "123.jpeg" becomes "123.png". Returns the image scaled to SketchScreen's
	 * display size, or null when decoding or scaling throws.
	 */
	private static Image downloadImage() 
	{
		pngName = imageName.substring(0, imageName.length()-5);
		pngName = pngName +".png";

		String imageUrl =AppController.serverUrl+ pngName;
		
		int contentLength = 0;
		HttpConnection connImg = null;
		DataInputStream dataIS = null;
		Image scaled = null;

		try 
		{
			connImg = (HttpConnection) Connector.open(imageUrl);
			connImg.setRequestMethod("GET");
			connImg.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.1");
			connImg.setRequestProperty("Content-Language", "en-CA");
		} 
		catch (IOException e) 
		{
			System.out.println("e--"+e);
		}


		try 
		{
			contentLength = (int) connImg.getLength();

			dataIS = connImg.openDataInputStream();
			Image source = Image.createImage(dataIS);
			int src_width = source.getWidth();
			int src_height = source.getHeight();
			Image scratch = Image.createImage(SketchScreen.displayWidth, SketchScreen.displayHeight);
			Graphics g = scratch.getGraphics();
			// nearest-neighbour scaling: draw one clipped pixel at a time
			for (int x = 0; x < SketchScreen.displayWidth; x++)
			{ 
			  for (int y = 0; y < SketchScreen.displayHeight; y++) 
			  {
			    g.setClip(x, y, 1, 1);
			    // Offsets the source so that its column x*src_width/displayWidth lands on x.
			    // Example: source 200 wide, scaled to 100, x 10 gives column 20 and dx -10. There
			    // is one drawImage call per target pixel.
			    int dx = x - (x * src_width / SketchScreen.displayWidth);
			    int dy = y - (y * src_height / SketchScreen.displayHeight);
			    g.drawImage(source, dx, dy, Graphics.TOP | Graphics.LEFT);
			  }
			}

			// Copies the drawn buffer into an immutable image, which is what callers receive.
			scaled = Image.createImage(scratch);

		}
		catch (Exception e) 
		{
			System.out.println("Erro"+e);
		}
		finally {
			
			try {
				if (dataIS != null)
					dataIS.close();
				connImg.close();
			} catch (Exception e) {
				
			}
		}
		return scaled;
	}
}
