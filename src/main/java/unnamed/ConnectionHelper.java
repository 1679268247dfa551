/*
 * Every second, a timer asks the adb host for ready devices, records each endpoint and requests a
 * connection once per newly seen id. connect opens a loopback socket through a forwarded port and
 * reads the first frame as the device's bounds. On failure, or when a connection closes, the id is
 * dropped from known so a later poll can request it again. All changes to connections and every
 * listener callback happen while holding the lock on this instance. The listener must be set
 * before start, because each poll calls it.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Polls adb for devices, connects to the app on each new one and reports its connections.
 */
public final class ConnectionHelper
{
	/**
	 * The device-side port that connect forwards a free local port to.
	 */
	static final int DEVICE_PORT = 24810;
	/**
	 * Passed to Transport.receive as the limit for waiting on the first frame.
	 */
	private static final int BOUNDS_TIMEOUT = 5000;
	
	private final Connector host;
	private ControllerCallbacks listener;
	/**
	 * The last endpoint seen for each id, so connect can look it up; the poll thread writes it
	 * while connect threads read it.
	 */
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
	// Devices that are being connected or are connected
	private final Set<String> known = ConcurrentHashMap.newKeySet();
	/**
	 * Guarded by the lock on ConnectionHelper.this.
	 */
	private final List<Connection> connections = new ArrayList<>();
	
	private final Connection.ConnectionClosedListener closeListener = new Connection.ConnectionClosedListener()
	{
		@Override
		public void onClosed(Connection connection)
		{
			synchronized (ConnectionHelper.this)
			{
				// remove returns false for a connection already handled, so a repeated close
				// report does nothing.
				if (!connections.remove(connection)) return;
				connection.transport.close();
				known.remove(connection.getRemote().id);
				listener.onDeviceClosed(connection);
				listener.notifyConnectionChanged(connections.size(), false, connection.getRemote());
			}
		}
	};
	
	public ConnectionHelper(Connector host)
	{
		this.host = host;
		// Lets ConnectionManager.connect reach this instance.
		ConnectionManager.helper = this;
	}
	
	public void setListener(ControllerCallbacks listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Polls the device list once a second.
	 */
	public void start()
	{
		new Timer("ConnectionHelper").schedule(new RunnableTask(new Runnable()
		{
			@Override
			public void run()
			{
				List<Endpoint> devices = host.devices();
				listener.updateTrayStatus(devices.size());
				for (Endpoint endpoint : devices)
				{
					endpoints.put(endpoint.id, endpoint);
					// add is false for ids already known, so each device is requested only once
					// until its id is removed.
					if (known.add(endpoint.id)) ConnectionManager.request(endpoint.id);
				}
			}
		}), 0, 1000);
	}
	
	/**
	 * Connects to the app on a listed device, on a thread of its own. The device's first frame is
	 * its BoundsMessage.
	 */
	void connect(final String id)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Endpoint endpoint = endpoints.get(id);
				Transport transport = null;
				BoundsMessage bounds;
				try
				{
					transport = new Transport(new Socket(InetAddress.getLoopbackAddress(), host.forward(endpoint, DEVICE_PORT)), endpoint);
					// A first frame of another type fails the cast, and the catch below handles it
					// like a timeout or socket error.
					bounds = (BoundsMessage) Message.parse(transport.receive(BOUNDS_TIMEOUT, true));
					bounds.name = id;
				}
				catch (Exception e)
				{
					Logger.log(ConnectionHelper.this, "Could not connect to " + id + ": " + e);
					// Forgetting the id lets the next poll request it again.
					known.remove(id);
					if (transport != null) transport.close();
					return;
				}
				Connection connection = new Connection(transport);
				connection.closeListener = closeListener;
				// One connection's callbacks at a time
				synchronized (ConnectionHelper.this)
				{
					connections.add(connection);
					listener.onDeviceAdded(connection, bounds);
					listener.notifyConnectionChanged(connections.size(), true, endpoint);
				}
				// Runs outside the lock, after the callbacks.
				ConnectionManager.showText(StringResources.getString("DEVICE_CONNECTED_KEY") + endpoint.name);
			}
		}, "Connect " + id).start();
	}
	
	public void handleFailure(Connection connection)
	{
		connection.close();
	}
	
	public static boolean isTypedCharacter(char c)
	{
		return c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
	}
	
	public static void startReceiving(Receiver receiver)
	{
		receiver.start();
	}
	
	public static boolean startService(Connector host, Endpoint endpoint, String argument)
	{
		// True only when adb produced output; the command's result is not inspected.
		return host.run(endpoint, "shell", "am", "startservice", argument) != null;
	}
	
	public static Display getLocalDisplay()
	{
		return new Display(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds());
	}
	
	/**
	 * @return the virtual key code with the modifiers in its high 16 bits
	 */
	public static int toKeyCode(int vk, int modifiers)
	{
		// For example, vk 65 with modifiers 2 gives 0x20041, which is 131137.
		return (modifiers << 16) | vk;
	}
	
	/**
	 * @return the image in one colour, keeping its alpha
	 */
	public static Image tint(Image image, int r, int g, int b)
	{
		BufferedImage tinted = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		// Drawing into an ARGB buffer puts the source's alpha into each pixel's top byte, where
		// the loop below reads it.
		tinted.getGraphics().drawImage(image, 0, 0, null);
		for (int x = 0; x < tinted.getWidth(); x++)
		{
			for (int y = 0; y < tinted.getHeight(); y++)
			{
				// Keeps alpha and replaces the colour; r, g and b are expected in 0..255, since
				// larger values spill into the neighbouring bytes.
				tinted.setRGB(x, y, (tinted.getRGB(x, y) & 0xFF000000) | (r << 16) | (g << 8) | b);
			}
		}
		return tinted;
	}
	
	/**
	 * @return the body found at the address, as text
	 */
	public static String fetch(String url) throws IOException
	{
		return ResourceLoader.read(new URL(url).openStream());
	}
}
