package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

/**
 * Places each device's screen right of the PC's, in the order added, and follows the pointer
 * across them.
 */
public final class DeviceTracker
{
	public interface Listener
	{
		void onDisplayChanged(Display previous, Display current);
		void onReleaseRequested();
		void onDeviceSelected(String id);
	}
	
	private final Listener listener;
	private final Display local;
	private final List<DeviceDisplay> devices = new ArrayList<>();
	private Display current;
	private boolean switching;
	
	public DeviceTracker(Listener listener)
	{
		this.listener = listener;
		local = ConnectionHelper.getLocalDisplay();
		current = local;
	}
	
	public synchronized void addDevice(Device device)
	{
		devices.add(new DeviceDisplay(device));
		reload();
	}
	
	public synchronized void removeDevice(Device device)
	{
		DeviceDisplay display = find(device);
		if (display == current)
		{
			reset();
			listener.onReleaseRequested();
		}
		devices.remove(display);
		reload();
	}
	
	public synchronized void updateDevice(Device device)
	{
		DeviceDisplay display = find(device);
		if (display != null) display.device = device;
		reload();
	}
	
	private DeviceDisplay find(Device device)
	{
		for (DeviceDisplay display : devices)
		{
			if (display.device.connection == device.connection) return display;
		}
		return null;
	}
	
	/**
	 * Lays the displays out again: device pixels scaled by the screen's dpi over the device's,
	 * top-aligned with the local screen.
	 */
	public synchronized void reload()
	{
		local.bounds = ConnectionHelper.getLocalDisplay().bounds;
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		int x = local.bounds.x + local.bounds.width;
		for (DeviceDisplay display : devices)
		{
			Device device = display.device;
			display.bounds = new Rectangle(x, local.bounds.y, device.size.width * dpi / device.dpi, device.size.height * dpi / device.dpi);
			x += display.bounds.width;
		}
	}
	
	public synchronized DisplayArea[] getDisplayAreas()
	{
		List<DisplayArea> areas = new ArrayList<DisplayArea>(devices);
		areas.add(0, local);
		return areas.toArray(new DisplayArea[0]);
	}
	
	/**
	 * @return the device display the pointer is on, or null on the local one
	 */
	public synchronized DeviceDisplay getCurrentDisplay()
	{
		return current.isLocal() ? null : (DeviceDisplay) current;
	}
	
	/**
	 * @return where the switch shortcut goes: the local display from a device, else the first
	 *         device's display, or null when there is none
	 */
	public synchronized Display getTargetDisplay()
	{
		if (!current.isLocal()) return local;
		return devices.isEmpty() ? null : devices.get(0);
	}
	
	/**
	 * While switching, the next move goes to the display that holds the point, with no edge needed.
	 */
	public synchronized void setSwitching(boolean switching)
	{
		this.switching = switching;
	}
	
	public synchronized void reset()
	{
		if (current.isLocal()) return;
		Display previous = current;
		current = local;
		listener.onDisplayChanged(previous, local);
	}
	
	/**
	 * Follows the pointer. It leaves the local display only at its right edge moving right.
	 * 
	 * @return the global point while on a device, or null on the local display
	 */
	public synchronized Point move(int x, int y, int dx, int dy)
	{
		Point point = new Point(x, y);
		Display next = null;
		if (switching || !current.isLocal())
		{
			next = displayAt(point);
			switching = false;
		}
		else if (dx > 0 && x >= local.bounds.x + local.bounds.width - 1)
		{
			point.x = local.bounds.x + local.bounds.width;
			next = displayAt(point);
			if (next == null) point.x = x;
		}
		
		if (next != null && next != current)
		{
			Display previous = current;
			current = next;
			listener.onDisplayChanged(previous, next);
			if (next.isLocal()) listener.onReleaseRequested();
			else listener.onDeviceSelected(((DeviceDisplay) next).device.connection.getRemote().id);
		}
		return current.isLocal() ? null : point;
	}
	
	private Display displayAt(Point point)
	{
		if (local.bounds.contains(point)) return local;
		for (DeviceDisplay display : devices)
		{
			if (display.bounds.contains(point)) return display;
		}
		return null;
	}
}
