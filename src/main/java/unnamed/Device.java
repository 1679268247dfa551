package unnamed;

import java.awt.Dimension;

/**
 * A connected device: its connection, screen size in pixels, dpi and id.
 */
public final class Device
{
	public final Connection connection;
	public final Dimension size;
	public final int dpi;
	private final String name;
	
	public Device(Connection connection, Dimension size, int dpi, String name)
	{
		this.connection = connection;
		this.size = size;
		this.dpi = dpi;
		this.name = name;
	}
	
	public String getName() { return name; }
}
