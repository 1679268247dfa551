package unnamed;

import java.awt.Rectangle;

/**
 * A screen in the global pointer space; this one is the PC's.
 */
public class Display extends DisplayArea
{
	public Display(Rectangle bounds)
	{
		super(bounds);
	}
	
	public boolean isLocal() { return true; }
}
