package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets the input integration decide when a new device connects, and tells it what to show.
 */
public final class ConnectionManager
{
	public interface Listener
	{
		void onConnectRequested(String id);
		void onText(String caption, boolean pinned);
	}
	
	private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
	static ConnectionHelper helper;
	
	public static void addListener(Listener l) { listeners.add(l); }
	public static void removeListener(Listener l) { listeners.remove(l); }
	
	public static void connect(String id)
	{
		helper.connect(id);
	}
	
	/**
	 * Asks the listeners to connect a new device; with none, it connects at once.
	 */
	static void request(String id)
	{
		if (listeners.isEmpty()) connect(id);
		for (Listener l : listeners) l.onConnectRequested(id);
	}
	
	static void showText(String caption)
	{
		for (Listener l : listeners) l.onText(caption, false);
	}
}
