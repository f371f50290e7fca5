// Stands in for the phone camera's VideoControl; the emulator has none. Snapshots come from the file named by -Dcamera.image.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraVideoControl implements VideoControl
{
	public int displayMode = -1;
	public Object displayArg;
	public int x, y;
	public int width = -1, height = -1;
	public boolean visible;

	public Object initDisplayMode(int mode, Object arg)
	{
		displayMode = mode;
		displayArg = arg;
		return null;
	}

	public void setDisplayLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setDisplaySize(int width, int height) throws MediaException
	{
		this.width = width;
		this.height = height;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * The imageType is ignored here and PNG bytes always come back, unlike JSR-135, which encodes
	 * as asked or throws MediaException for an unsupported type.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException
	{
		String path = System.getProperty("camera.image");
		if (path == null)
			throw new MediaException("camera.image is not set");
		try
		{
			byte[] bytes = Files.readAllBytes(new File(path).toPath());
			if (isPng(bytes))
				return bytes;
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null)
				throw new MediaException("cannot decode " + path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new MediaException("cannot read " + path + ": " + e);
		}
	}

	private static boolean isPng(byte[] b)
	{
		return b.length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
				&& b[4] == '\r' && b[5] == '\n' && b[6] == 0x1A && b[7] == '\n';
	}
}
