/*
 * Posts a sketch image with its height, width and byte length to the server, and after a 200 posts
 * a second, mail request built from the user id, language and three SketchScreen entries. run
 * spins until AppController.state is 55, then calls sendSketch once. Each request step checks
 * SketchScreen.uploadCancelled, and a cancel is reported as code 408. A mail reply of 200 sets
 * SketchScreen.retryRequested and ServerStatus.state to 5; a failure at any step sets the state to
 * 6.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads a sketch image, then sends a mail request for it, on its own thread. The worker, second
 * connection and file name are static, so a newer instance overwrites those of an older one; the
 * image bytes stay with each instance.
 */
public final class SketchSubmitter implements Runnable
{	
	public static Thread worker;
	public HttpConnection connection = null;
	public byte[] data;
	public int responseCode = -1;
	public static boolean stopped = false;
	public int width,height;
	public static HttpConnection mailConnection = null;
	public static String pngFileName;

	/**
	 * Resetting the static stopped flag lets this instance's worker run even if an earlier one
	 * finished; worker is static, so it now refers to this thread.
	 */
	public SketchSubmitter(byte[] imageBytes, int width, int height)
	{
		this.data = imageBytes;
		stopped = false;
		this.width = width;
		this.height = height;
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run()
	{
		// Polls without sleeping until AppController.state is 55. stopped is static and is reset
		// by the constructor, so each share sends once.
		while (!stopped)
		{
			switch (AppController.state)
			{
			case 55:

				sendSketch();
				stopped = true;

				break;
			}
		}
	}

	private void sendSketch()
	{
		DataOutputStream out = null;
		String imageUrl =AppController.serverUrl+ "SketchImage";
		try
		{
			// Any earlier connection reference is dropped, not closed, before a new one is opened.
			if (connection != null)
				connection = null;
			
			if(!SketchScreen.uploadCancelled)
			connection = (HttpConnection) Connector.open(imageUrl,
					Connector.READ_WRITE);
			// The file name is a random long doubled and offset by the clock, with .png added; it
			// is stored statically because the mail body repeats it.
			long imgNumber = new Random().nextLong();
			imgNumber = Math.abs(imgNumber * 2 + System.currentTimeMillis());
			pngFileName = imgNumber + ".png";
			// the upload body is "height|width|length|fileName|" followed by the image bytes
			String fileNameField = pngFileName+"|";
			byte[] fileNameBytes =fileNameField.getBytes();
			// The body is built inside out: name and image come first, then the length, width and
			// height fields are each prepended. Example: 500 image bytes, width 176, height 192
			// and name "42.png" give "192|176|500|42.png|" followed by the 500 bytes.
			byte[] fromFileName = new byte[fileNameBytes.length + data.length];
			System.out.println("coming here11111111111111111111111111111");
			for(int i=0; i<fileNameBytes.length ; i++)
			{
				fromFileName[i] = fileNameBytes[i];
			}
			for(int i=0; i<data.length ; i++)
			{
				fromFileName[i + fileNameBytes.length] = data[i];
			}			
			
			// The length field counts the image bytes only, not the header fields before them.
			String lengthField = data.length+"|";
			byte[] lengthBytes = lengthField.getBytes();
			byte[] fromLength = new byte[lengthBytes.length + fromFileName.length];
			for(int i=0; i<lengthBytes.length ; i++)
			{
				fromLength[i] = lengthBytes[i];
			}
			for(int i=0; i<fromFileName.length ; i++)
			{
				fromLength[i + lengthBytes.length] = fromFileName[i];
			}
			
			String widthField = width+"|";
			byte[] widthBytes = widthField.getBytes();
			byte[] fromWidth = new byte[widthBytes.length + fromLength.length];
			for(int i=0; i<widthBytes.length ; i++)
			{
				fromWidth[i] = widthBytes[i];
			}
			for(int i=0; i<fromLength.length ; i++)
			{
				fromWidth[i + widthBytes.length] = fromLength[i];
			}
			
			String heightField = height+"|";
			byte[] heightBytes = heightField.getBytes();
			byte[] uploadData = new byte[heightBytes.length + fromWidth.length];
			for(int i=0; i<heightBytes.length ; i++)
			{
				uploadData[i] = heightBytes[i];
			}
			for(int i=0; i<fromWidth.length ; i++)
			{
				uploadData[i + heightBytes.length] = fromWidth[i];
			}
			
			System.out.println("data1 size: "+uploadData.length);

			// Each setup step rechecks the cancel flag, so a cancel partway through skips the
			// remaining guarded steps, and the reply code is then forced to 408.
			if(!SketchScreen.uploadCancelled)
			{
				if(!SketchScreen.uploadCancelled)
				connection.setRequestMethod(HttpConnection.POST);
				if(!SketchScreen.uploadCancelled)
				connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				if(!SketchScreen.uploadCancelled)
					{connection.setRequestProperty("Content-Type", "multipart/form-data");
				// Content-Length, unlike the length field, covers the whole body including every
				// header field.
				connection.setRequestProperty("Content-Length",String.valueOf(uploadData.length));}
				if(!SketchScreen.uploadCancelled)
				out = connection.openDataOutputStream();
				
				if(!SketchScreen.uploadCancelled)
				{
				out.write(uploadData,0,uploadData.length);
				// Flushing pushes any buffered bytes out before the response code is requested.
				out.flush();
				}
				System.out.println("coming here***************: "+String.valueOf(uploadData.length));
			}
			if(!SketchScreen.uploadCancelled)
			responseCode = connection.getResponseCode();
			else
				responseCode = 408;
			// A non-200 upload reply skips the mail request entirely and lands in the outer catch.
			if(responseCode != 200)
			{
				ServerStatus.state = 6;
				throw new IOException("Http Response Code:" + responseCode);
			}
			// The mail request is sent only after the upload returned 200. Its failures are caught
			// below and set status 6.
			try 
			{
				//for Mail
				DataOutputStream mailOut = null;
				String userId =""+AppController.userId;
				String userIdField =userId+"|";
				String lang = "";
				// Language indices 0 to 5 map to a three-letter code; any other value leaves lang
				// empty, so that field is sent as a bare "|".
				if(AppController.language == 0)
					lang = "Eng";
				if(AppController.language == 1)
					lang = "Fra";
				if(AppController.language == 2)
					lang = "Ita";
				if(AppController.language == 3)
					lang = "Deu";
				if(AppController.language == 4)
					lang = "Esp";
				if(AppController.language == 5)
					lang = "Por";
				String langField =lang+"|";
				
				String mailUrl =AppController.serverUrl+ "Mail";
				mailConnection = (HttpConnection) Connector.open(mailUrl,Connector.READ_WRITE);
				System.out.println("coming here in 2nd connection");
				
				// the mail body is "Sketch|lang|userId|author|fileName|name|title|"
				String secondEntryField =SketchScreen.secondEntryRaw.toString()+"|";
				// A null name, title or author throws here. The inner catch sets ServerStatus.state
				// to 6.
				byte[] secondEntryBytes =secondEntryField.getBytes();
				String thirdEntryField =SketchScreen.thirdEntryRaw.toString()+"|";
				byte[] thirdEntryBytes =thirdEntryField.getBytes();
				// As with the upload, fields are prepended one at a time, so "Sketch|", joined
				// last, ends up first, and the rest land in the order given above.
				byte[] fromSecondEntry = new byte[secondEntryBytes.length + thirdEntryBytes.length];
				for(int i=0; i<secondEntryBytes.length ; i++)
				{
					fromSecondEntry[i] = secondEntryBytes[i];
				}
				for(int i=0; i<thirdEntryBytes.length ; i++)
				{
					fromSecondEntry[i + secondEntryBytes.length] = thirdEntryBytes[i];
				}
				
				String pictureField = pngFileName+"|";
				byte[] pictureBytes =pictureField.getBytes();
				byte[] fromPicture = new byte[pictureBytes.length + fromSecondEntry.length];
				for(int i=0; i<pictureBytes.length ; i++)
				{
					fromPicture[i] = pictureBytes[i];
				}
				for(int i=0; i<fromSecondEntry.length ; i++)
				{
					fromPicture[i + pictureBytes.length] = fromSecondEntry[i];
				}
				
				
				String firstEntryField =SketchScreen.firstEntryRaw.toString()+"|";
				byte[] firstEntryBytes =firstEntryField.getBytes();
				byte[] fromFirstEntry = new byte[firstEntryBytes.length + fromPicture.length];
				for(int i=0; i<firstEntryBytes.length ; i++)
				{
					fromFirstEntry[i] = firstEntryBytes[i];
				}
				for(int i=0; i<fromPicture.length ; i++)
				{
					fromFirstEntry[i + firstEntryBytes.length] = fromPicture[i];
				}
				
				byte[] userIdBytes = userIdField.getBytes();
				byte[] fromUserId = new byte[userIdBytes.length + fromFirstEntry.length];
				for(int i=0; i<userIdBytes.length ; i++)
				{
					fromUserId[i] = userIdBytes[i];
				}
				for(int i=0; i<fromFirstEntry.length ; i++)
				{
					fromUserId[i + userIdBytes.length] = fromFirstEntry[i];
				}
				byte[] langBytes = langField.getBytes();
				byte[] fromLang = new byte[langBytes.length + fromUserId.length];
				for(int i=0; i<langBytes.length ; i++)
				{
					fromLang[i] = langBytes[i];
				}
				for(int i=0; i<fromUserId.length ; i++)
				{
					fromLang[i + langBytes.length] = fromUserId[i];
				}
					
					String caption = "Sketch|";				
					byte[] captionBytes = caption.getBytes();
					byte[] mailData = new byte[captionBytes.length + fromLang.length];
					for(int i=0; i<captionBytes.length ; i++)
					{
						mailData[i] = captionBytes[i];
					}
					for(int i=0; i<fromLang.length ; i++)
					{
						mailData[i + captionBytes.length] = fromLang[i];
					}
			
					
					if(!SketchScreen.uploadCancelled)
					{
					if(!SketchScreen.uploadCancelled)
					mailConnection.setRequestMethod(HttpConnection.POST);
					if(!SketchScreen.uploadCancelled)
					mailConnection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
					if(!SketchScreen.uploadCancelled)
					{mailConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					mailConnection.setRequestProperty("Content-Length",String.valueOf(mailData.length));}
					if(!SketchScreen.uploadCancelled)
					{
					mailOut = mailConnection.openDataOutputStream();
					mailOut.write(mailData);
					mailOut.close();
					}
					System.out.println("coming here in end of 2nd connection");
					}
					// A cancel after the upload also forces 408 here, so the mail step ends in
					// status 6.
					if(!SketchScreen.uploadCancelled)
					responseCode = mailConnection.getResponseCode();
					else
						responseCode = 408;
					// A non-200 mail reply closes the connection and throws to the inner catch,
					// which closes it again and keeps state 6.
					if(responseCode != 200)
					{
						ServerStatus.state = 6;
						mailConnection.close();
						System.out.println("responseCode: "+responseCode);
						throw new IOException("Http Response Code:" + responseCode);
					}
					else
					{							
						// Only this branch reports success: retryRequested is raised and the
						// status becomes 5.
						SketchScreen.retryRequested = true;
						ServerStatus.state = 5;
						System.out.println("success only************");
					}
					if(mailOut!=null)
					mailOut.close();		
									
			} 
			catch (Exception e1) 
			{
				// If this close throws, the finally block still runs and the exception then
				// reaches the outer catch, which also sets state 6.
				ServerStatus.state = 6;
				mailConnection.close();
			}		
			finally
			{
				try
				{
					mailConnection.close();
				}
				catch (Exception e2)
				{
				}
			}
			
			// Reached even when the mail step failed. The stream is opened and closed at once.
			if(!SketchScreen.uploadCancelled)
			connection.openInputStream().close();
		}
		catch (Exception e)
		{
			// Closes the upload connection and sets state 6; the finally below closes it again and
			// ignores any error from that.
			try
			{
				connection.close();
			}
			catch (Exception e1)
			{
			}
			ServerStatus.state = 6;
			System.out.println(" WHAt "+e);
		}
		finally
		{
			try
			{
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
}
