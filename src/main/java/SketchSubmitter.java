import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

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
	public static HttpConnection connection1 = null;
	public static String pngFileName;

	public SketchSubmitter(byte[] imageBytes, int width1, int height1)
	{
		this.data = imageBytes;
		stopped = false;
		this.width = width1;
		this.height = height1;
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
			if (connection != null)
				connection = null;
			
			if(!SketchScreen.uploadCancelled)
			connection = (HttpConnection) Connector.open(imageUrl,
					Connector.READ_WRITE);
			// The name is a random long, doubled, plus the current time. The multiply and the add
			// wrap on overflow rather than failing.
			long imgNumber = new Random().nextLong();
			imgNumber = Math.abs(imgNumber * 2 + System.currentTimeMillis());
			pngFileName = imgNumber + ".png";
			// the upload body is "height|width|length|fileName|" followed by the image bytes
			String data1 = pngFileName+"|";
			byte[] data2 =data1.getBytes();
			byte[] data3 = data;
			byte[] tmpArray = new byte[data2.length + data3.length];
			System.out.println("coming here11111111111111111111111111111");
			for(int i=0; i<data2.length ; i++)
			{
				tmpArray[i] = data2[i];
			}
			for(int i=0; i<data3.length ; i++)
			{
				tmpArray[i + data2.length] = data3[i];
			}			
			
			// This length counts only the image bytes, not the name or the other fields.
			String data4 = data.length+"|";
			byte[] data5 = data4.getBytes();
			byte[] tmpArray1 = tmpArray;
			byte[] tmpArray2 = new byte[data5.length + tmpArray1.length];
			for(int i=0; i<data5.length ; i++)
			{
				tmpArray2[i] = data5[i];
			}
			for(int i=0; i<tmpArray1.length ; i++)
			{
				tmpArray2[i + data5.length] = tmpArray1[i];
			}
			
			String data6 = width+"|";
			byte[] data7 = data6.getBytes();
			byte[] tmpArray3 = tmpArray2;
			byte[] tmpArray4 = new byte[data7.length + tmpArray3.length];
			for(int i=0; i<data7.length ; i++)
			{
				tmpArray4[i] = data7[i];
			}
			for(int i=0; i<tmpArray3.length ; i++)
			{
				tmpArray4[i + data7.length] = tmpArray3[i];
			}
			
			// Each block prepends its field, so fields are added in the reverse of body order.
			// Example: height 120, width 100, a 1000-byte image and name 5.png give
			// "120|100|1000|5.png|" (19 bytes) plus the image, 1019 bytes in all.
			String data8 = height+"|";
			byte[] data9 = data8.getBytes();
			byte[] tmpArray5 = tmpArray4;
			byte[] tmpArray6 = new byte[data9.length + tmpArray5.length];
			for(int i=0; i<data9.length ; i++)
			{
				tmpArray6[i] = data9[i];
			}
			for(int i=0; i<tmpArray5.length ; i++)
			{
				tmpArray6[i + data9.length] = tmpArray5[i];
			}
			
			data3 = tmpArray6;
			
			System.out.println("data1 size: "+data3.length);

			if(!SketchScreen.uploadCancelled)
			{
				// Method and headers must be set before the output stream is opened; MIDP's
				// HttpConnection rejects them once connected.
				if(!SketchScreen.uploadCancelled)
				connection.setRequestMethod(HttpConnection.POST);
				if(!SketchScreen.uploadCancelled)
				connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				if(!SketchScreen.uploadCancelled)
					{connection.setRequestProperty("Content-Type", "multipart/form-data");
				// Must equal the fully assembled body, which is why every prepend finishes before
				// any header is set.
				connection.setRequestProperty("Content-Length",String.valueOf(data3.length));}
				if(!SketchScreen.uploadCancelled)
				out = ((OutputConnection) connection).openDataOutputStream();
				
				if(!SketchScreen.uploadCancelled)
				{
				out.write(data3,0,data3.length);
				out.flush();
				}
				System.out.println("coming here***************: "+String.valueOf(data3.length));
			}
			// Offline, no connection is opened and 408 is recorded. The non-200 branch then sets
			// status 6, the mail step is skipped, and the close calls below fail on null and are
			// swallowed.
			if(!SketchScreen.uploadCancelled)
			responseCode = connection.getResponseCode();
			else
				responseCode = 408;
			// Any non-200 from the upload ends the method here; the outer catch sets status 6
			// again and closes the connection.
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
				DataOutputStream out1 = null;
				String data11 =""+AppController.userId;
				String data12 =data11+"|";
				String lang = "";
				// Values 0 to 5 select a language code. Any other value leaves the field empty, so
				// it is sent as a lone "|".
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
				String lang1 =lang+"|";
				
				String imageUrl1 =AppController.serverUrl+ "Mail";
				connection1 = (HttpConnection) Connector.open(imageUrl1,Connector.READ_WRITE);
				System.out.println("coming here in 2nd connection");
				
				// the mail body is "Sketch|lang|userId|author|fileName|name|title|"
				String namefile =SketchScreen.secondEntryRaw.toString()+"|";
				// A null name, title or author throws here. The inner catch sets ServerStatus.state
				// to 6.
				byte[] namenew1 =namefile.getBytes();
				String title1 =SketchScreen.thirdEntryRaw.toString()+"|";
				byte[] title11 =title1.getBytes();
				byte[] tmpArray31 = new byte[namenew1.length + title11.length];
				for(int i=0; i<namenew1.length ; i++)
				{
					tmpArray31[i] = namenew1[i];
				}
				for(int i=0; i<title11.length ; i++)
				{
					tmpArray31[i + namenew1.length] = title11[i];
				}
				
				String piicurlName = pngFileName+"|";
				byte[] piicurlname =piicurlName.getBytes();
				byte[] tmpArray3811 = tmpArray31;
				byte[] tmpArray481 = new byte[piicurlname.length + tmpArray3811.length];
				for(int i=0; i<piicurlname.length ; i++)
				{
					tmpArray481[i] = piicurlname[i];
				}
				for(int i=0; i<tmpArray3811.length ; i++)
				{
					tmpArray481[i + piicurlname.length] = tmpArray3811[i];
				}
				
				
				String auth =SketchScreen.firstEntryRaw.toString()+"|";
				byte[] auth2 =auth.getBytes();
				byte[] tmpArray381 = tmpArray481;
				byte[] tmpArray4811 = new byte[auth2.length + tmpArray381.length];
				for(int i=0; i<auth2.length ; i++)
				{
					tmpArray4811[i] = auth2[i];
				}
				for(int i=0; i<tmpArray381.length ; i++)
				{
					tmpArray4811[i + auth2.length] = tmpArray381[i];
				}
				
				byte[] data41 = data12.getBytes();
				byte[] tmpArray341 = tmpArray4811;
				byte[] tmpArray441 = new byte[data41.length + tmpArray341.length];
				for(int i=0; i<data41.length ; i++)
				{
					tmpArray441[i] = data41[i];
				}
				for(int i=0; i<tmpArray341.length ; i++)
				{
					tmpArray441[i + data41.length] = tmpArray341[i];
				}
				byte[] data51 = lang1.getBytes();
				byte[] tmpArray351 = tmpArray441;
				byte[] tmpArray451 = new byte[data51.length + tmpArray351.length];
				for(int i=0; i<data51.length ; i++)
				{
					tmpArray451[i] = data51[i];
				}
				for(int i=0; i<tmpArray351.length ; i++)
				{
					tmpArray451[i + data51.length] = tmpArray351[i];
				}
					
					String caption = "Sketch|";				
					byte[] data61 = caption.getBytes();
					byte[] tmpArray361 = tmpArray451;
					byte[] tmpArray461 = new byte[data61.length + tmpArray361.length];
					for(int i=0; i<data61.length ; i++)
					{
						tmpArray461[i] = data61[i];
					}
					for(int i=0; i<tmpArray361.length ; i++)
					{
						tmpArray461[i + data61.length] = tmpArray361[i];
					}
					
					byte[] mailData = tmpArray461;
			
					
					if(!SketchScreen.uploadCancelled)
					{
					if(!SketchScreen.uploadCancelled)
					connection1.setRequestMethod(HttpConnection.POST);
					if(!SketchScreen.uploadCancelled)
					connection1.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
					if(!SketchScreen.uploadCancelled)
					{connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection1.setRequestProperty("Content-Length",String.valueOf(mailData.length));}
					if(!SketchScreen.uploadCancelled)
					{
					out1 = ((OutputConnection) connection1).openDataOutputStream();
					out1.write(mailData);
					out1.close();
					}
					System.out.println("coming here in end of 2nd connection");
					}
					if(!SketchScreen.uploadCancelled)
					responseCode = connection1.getResponseCode();
					else
						responseCode = 408;
					if(responseCode != 200)
					{
						ServerStatus.state = 6;
						connection1.close();
						System.out.println("responseCode: "+responseCode);
						throw new IOException("Http Response Code:" + responseCode);
					}
					else
					{							
						// Only a 200 from the mail request marks the sketch submitted and sets
						// status 5.
						SketchScreen.retryRequested = true;
						ServerStatus.state = 5;
						System.out.println("success only************");
					}
					if(out1!=null)
					out1.close();		
									
			} 
			catch (Exception e1) 
			{
				ServerStatus.state = 6;
				connection1.close();
			}		
			finally
			{
				try
				{
					connection1.close();
				}
				catch (Exception e2)
				{
				}
			}
			
			// Reached even when the mail step failed. The stream is opened and closed at once.
			if(!SketchScreen.uploadCancelled)
			((InputConnection) connection).openInputStream().close();
		}
		catch (Exception e)
		{
			try
			{
				connection.close();
			}
			catch (Exception e1)
			{
			}
			ServerStatus.state = 6;
			String x ="e="+e;			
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
