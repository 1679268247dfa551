package unnamed;

import java.awt.Rectangle;

/**
 * An area of the global pointer space.
 */
public class DisplayArea
{
	public Rectangle bounds;
	
	public DisplayArea(Rectangle bounds)
	{
		this.bounds = bounds;
	}
}
