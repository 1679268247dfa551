package unnamed;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loads resources from the class path root.
 */
public final class ResourceLoader
{
	public static boolean exists(String name)
	{
		return ResourceLoader.class.getResource("/" + name) != null;
	}
	
	/**
	 * @return the resource as UTF-8 text, or null when it cannot be read
	 */
	public static String load(String name)
	{
		try
		{
			return read(ResourceLoader.class.getResourceAsStream("/" + name));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static Image loadImage(String name)
	{
		try
		{
			return ImageIO.read(ResourceLoader.class.getResource("/" + name));
		}
		catch (Exception e)
		{
			Logger.log(ResourceLoader.class, "Could not load image " + name + ": " + e);
			return null;
		}
	}
	
	/**
	 * Reads a stream to its end as UTF-8 text and closes it.
	 */
	static String read(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
