package unnamed;

import java.awt.Rectangle;

/**
 * A device's screen, placed beside the PC's.
 */
public final class DeviceDisplay extends Display
{
	public Device device;
	
	public DeviceDisplay(Device device)
	{
		super(new Rectangle());
		this.device = device;
	}
	
	@Override
	public boolean isLocal() { return false; }
}
