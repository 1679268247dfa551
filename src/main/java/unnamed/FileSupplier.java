/*
 * Thread that reads a file in chunks of up to 64 KiB and hands a copy of each to its listener,
 * with flags for the first and last chunk. A read failure goes to onError instead. The listener
 * must be set before start.
 */
package unnamed;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a file in chunks for a device, until it ends or the thread is interrupted.
 */
public final class FileSupplier extends Thread
{
	public interface Listener
	{
		void onData(FileSupplier supplier, byte[] data, boolean isStart, boolean isEnd);
		void onError(FileSupplier supplier);
	}
	
	private static final int CHUNK = 64 * 1024;
	
	public final File file;
	public final String deviceName;
	Listener listener;
	
	public FileSupplier(File file, String deviceName)
	{
		this.file = file;
		this.deviceName = deviceName;
	}
	
	@Override
	public void run()
	{
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[CHUNK];
			long left = file.length();
			boolean start = true;
			do
			{
				if (isInterrupted()) return;
				// Reads no more than the bytes left. A 150 KiB file gives chunks of 64, 64 and 22
				// KiB, and an empty file gives one empty chunk marked both first and last.
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) throw new EOFException();
				left -= n;
				// The buffer is reused on the next pass, so the listener gets a copy trimmed to n
				// bytes.
				listener.onData(this, Arrays.copyOf(buffer, n), start, left == 0);
				start = false;
			}
			while (left > 0);
		}
		catch (IOException e)
		{
			listener.onError(this);
		}
	}
}
