// Stands in for the game's server (not rebuilt here): stores sketches and photos, logs Mail requests.
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
	private final File dir;

	private GameServer(File dir)
	{
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: java GameServer <port> <dir>");
			System.exit(2);
		}
		File dir = new File(args[1]);
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
		server.createContext("/", new GameServer(dir));
		// The client keeps the upload connection open while it sends Mail, so serve requests concurrently.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("GameServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ dir " + dir.getAbsolutePath());
	}

	public void handle(HttpExchange ex) throws IOException
	{
		int code = 500;
		byte[] reply = new byte[0];
		String type = "text/plain";
		try
		{
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			byte[] body = readBody(ex);
			if (method.equals("POST") && path.equals("/SketchImage"))
				code = sketchImage(body);
			else if (method.equals("POST") && path.equals("/uploadImageClass"))
				code = uploadImage(body);
			else if (method.equals("POST") && path.equals("/Mail"))
				code = mail(body);
			else if (method.equals("GET") && path.matches("/[0-9]+\\.png"))
			{
				File f = new File(dir, path.substring(1));
				code = 404;
				if (f.isFile())
				{
					reply = Files.readAllBytes(f.toPath());
					type = "image/png";
					code = 200;
				}
			}
			else
				code = 404;
		}
		catch (Exception e)
		{
			code = 500;
			System.out.println("GameServer: " + e);
		}
		System.out.println("GameServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		try
		{
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0)
			{
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static byte[] readBody(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		byte[] body = readAll(in);
		in.close();
		return body;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	// Returns the positions just after each of the first count '|' bytes, or null if there are fewer.
	private static int[] splitPoints(byte[] body, int count)
	{
		int[] ends = new int[count];
		int found = 0;
		for (int i = 0; i < body.length && found < count; i++)
			if (body[i] == '|')
				ends[found++] = i + 1;
		return found == count ? ends : null;
	}

	private static String field(byte[] body, int[] ends, int i)
	{
		int start = i == 0 ? 0 : ends[i - 1];
		return new String(body, start, ends[i] - 1 - start, StandardCharsets.ISO_8859_1);
	}

	private int sketchImage(byte[] body) throws IOException
	{
		int[] ends = splitPoints(body, 4);
		if (ends == null)
			return 400;
		int height, width, length;
		try
		{
			height = Integer.parseInt(field(body, ends, 0));
			width = Integer.parseInt(field(body, ends, 1));
			length = Integer.parseInt(field(body, ends, 2));
		}
		catch (NumberFormatException e)
		{
			return 400;
		}
		String name = field(body, ends, 3);
		int offset = ends[3];
		if (!name.matches("[0-9]+\\.png") || width <= 0 || height <= 0 || (long) width * height * 4 != length
				|| body.length - offset != length)
			return 400;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int p = offset + (y * width + x) * 4;
				int b = body[p] & 0xFF, g = body[p + 1] & 0xFF, r = body[p + 2] & 0xFF;
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		writePng(image, name);
		return 200;
	}

	private int uploadImage(byte[] body) throws IOException
	{
		int[] ends = splitPoints(body, 1);
		if (ends == null)
			return 400;
		String name = field(body, ends, 0);
		if (!name.matches("[0-9]+\\.jpeg"))
			return 400;
		byte[] image = new byte[body.length - ends[0]];
		System.arraycopy(body, ends[0], image, 0, image.length);
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
		if (decoded == null)
			return 400;
		write(new File(dir, name), image);
		writePng(decoded, name.substring(0, name.length() - 5) + ".png");
		return 200;
	}

	private int mail(byte[] body) throws IOException
	{
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (!text.endsWith("|"))
			return 400;
		String[] fields = text.substring(0, text.length() - 1).split("\\|", -1);
		if (fields.length != 7 || !(fields[0].equals("Sketch") || fields[0].equals("Camera")))
			return 400;
		String line = String.join("|", fields) + "\n";
		synchronized (this)
		{
			FileOutputStream out = new FileOutputStream(new File(dir, "outbox.txt"), true);
			try
			{
				out.write(line.getBytes(StandardCharsets.ISO_8859_1));
			}
			finally
			{
				out.close();
			}
		}
		return 200;
	}

	// Written to a temporary name first, so a GET never sees a half-written PNG.
	private void writePng(BufferedImage image, String name) throws IOException
	{
		File tmp = new File(dir, name + ".tmp");
		if (!ImageIO.write(image, "png", tmp))
			throw new IOException("no PNG writer");
		if (!tmp.renameTo(new File(dir, name)))
			throw new IOException("cannot rename " + tmp);
	}

	private void write(File f, byte[] bytes) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
	}
}
