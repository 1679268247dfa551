package unnamed;

import java.awt.Rectangle;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the settings file or the local screen changes, checking once a second.
 */
public final class DeviceEventSource
{
	public interface Listener
	{
		void onConfigChanged();
	}
	
	private static DeviceEventSource instance;
	
	// Iteration works on a snapshot, so a listener may remove itself
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private Rectangle screen;
	
	public static synchronized DeviceEventSource getInstance()
	{
		if (instance == null) instance = new DeviceEventSource();
		return instance;
	}
	
	private DeviceEventSource()
	{
		screen = ConnectionHelper.getLocalDisplay().bounds;
		new Timer("DeviceEventSource", true).schedule(new RunnableTask(new Runnable()
		{
			@Override
			public void run()
			{
				boolean changed = Preferences.getInstance().reload();
				Rectangle bounds = ConnectionHelper.getLocalDisplay().bounds;
				changed |= !bounds.equals(screen);
				screen = bounds;
				if (changed)
				{
					for (Listener l : listeners) l.onConfigChanged();
				}
			}
		}), 1000, 1000);
	}
	
	public void addListener(Listener l) { listeners.add(l); }
	public void removeListener(Listener l) { listeners.remove(l); }
}
