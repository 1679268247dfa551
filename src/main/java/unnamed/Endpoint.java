package unnamed;

/**
 * A device as adb lists it: its serial and its model name.
 */
public final class Endpoint
{
	public final String id, name;
	
	public Endpoint(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
