/*
 * Runnable that runs a push of one file into a device's /sdcard/ folder through the Connector.
 */
package unnamed;

import java.io.File;

/**
 * Pushes a file to a device's /sdcard/ folder.
 */
public final class FileSender implements Runnable
{
	private final Connector host;
	private final Endpoint endpoint;
	private final File file;
	
	public FileSender(Connector host, Endpoint endpoint, File file)
	{
		this.host = host;
		this.endpoint = endpoint;
		this.file = file;
	}
	
	@Override
	public void run()
	{
		// A missing path or a directory is logged, and no push runs.
		if (!file.isFile())
		{
			Logger.log(this, "No file to send: " + file.getPath());
			return;
		}
		host.run(endpoint, "push", file.getAbsolutePath(), "/sdcard/");
	}
}
