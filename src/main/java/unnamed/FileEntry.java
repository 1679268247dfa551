package unnamed;

/**
 * A file's name: "server/" and its path on the PC, or the device id, "/" and its path there.
 */
public final class FileEntry
{
	public final String name;
	
	public FileEntry(String name)
	{
		this.name = name;
	}
}
