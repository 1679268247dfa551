package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file being received from a device, kept beside the settings file under the entry's name.
 */
public final class CacheFile
{
	public interface Listener
	{
		void onCancelled(CacheFile file, int reason);
	}
	
	public final FileEntry entry;
	final File file;
	Listener listener;
	private boolean started;
	
	public CacheFile(FileEntry entry)
	{
		this.entry = entry;
		file = new File(Main.getLocation(), entry.name);
	}
	
	/**
	 * Writes data after what was received so far; the first call replaces an older file.
	 */
	void append(byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, started))
		{
			out.write(data);
		}
		started = true;
	}
	
	void deleteFile()
	{
		file.delete();
	}
}
