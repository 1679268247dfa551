/*
 * enqueue appends offered entries, and next starts the first pending one when nothing is current.
 * Starting means creating its CacheFile, mapping it by name and registering this instance with the
 * manager. Received chunks are appended, and a final chunk finishes the file. A write error,
 * cancellation or failure finishes it as failed and deletes it, and every finish calls next.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the files that devices offer, one at a time.
 */
public final class DownloadManager implements DeviceManager.ServerFileListener, CacheFile.Listener
{
	final Map<String, CacheFile> files = new HashMap<>();
	final List<FileEntry> pending = new ArrayList<>();
	private final DeviceManager manager;
	private CacheFile current;
	
	public DownloadManager(DeviceManager manager)
	{
		this.manager = manager;
	}
	
	/**
	 * @return the device id that a file's name begins with
	 */
	static String getKeyPrefix(String name)
	{
		// "server/a.txt" gives "server"; a name with no '/' makes indexOf return -1, and substring
		// then throws.
		return name.substring(0, name.indexOf('/'));
	}
	
	synchronized void enqueue(MeasurementBatch batch)
	{
		pending.addAll(batch.entries);
		next();
	}
	
	synchronized void onFailure(FailureEvent event)
	{
		CacheFile file = files.get(event.path);
		if (file != null) finish(file, true);
	}
	
	@Override
	public synchronized void onFileReceived(String name, byte[] data, boolean finished)
	{
		CacheFile file = files.get(name);
		// Chunks for names not being fetched are ignored.
		if (file == null) return;
		try
		{
			file.append(data);
		}
		catch (IOException e)
		{
			Logger.log(this, "Could not write " + file.file + ": " + e);
			finish(file, true);
			return;
		}
		if (finished) finish(file, false);
	}
	
	@Override
	public synchronized void onCancelled(CacheFile file, int reason)
	{
		finish(file, true);
	}
	
	private void finish(CacheFile file, boolean failed)
	{
		files.remove(file.entry.name);
		if (failed) file.deleteFile();
		// Only clearing current lets next start another file.
		if (file == current) current = null;
		next();
	}
	
	private void next()
	{
		if (current != null || pending.isEmpty()) return;
		current = new CacheFile(pending.remove(0));
		current.listener = this;
		files.put(current.entry.name, current);
		// A refused registration finishes at once, which calls next again, so a run of refused
		// entries is drained from the queue.
		if (!manager.registerServerListener(current.entry.name, this)) finish(current, true);
	}
}
