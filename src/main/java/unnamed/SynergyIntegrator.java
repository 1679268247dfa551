/*
 * Runs one client per device against the server named in the settings and turns the server's
 * four-letter commands into calls on the IntegratorListener. onDeviceAdded starts a Client thread
 * that connects, answers the greeting with the device's name and then loops over incoming frames.
 * onDeviceChanged resends the screen info, and onDeviceRemoved or stop closes the client. Clients
 * are kept by connection in a concurrent map that both the client threads and the device callbacks
 * change.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets a Synergy-protocol server drive the devices: each device is a screen of its own, named by
 * the device, that the server's layout can place beside the PC's.
 */
public final class SynergyIntegrator extends SystemIntegrator
{
	private final Map<Connection, Client> clients = new ConcurrentHashMap<>();
	
	public SynergyIntegrator(IntegratorListener listener)
	{
		super(listener);
	}
	
	/**
	 * Nothing to start: each client starts when its device is added.
	 */
	@Override
	public void start()
	{
	}
	
	@Override
	public void stop()
	{
		// Each close removes its entry, which the concurrent map allows during this loop.
		for (Client client : clients.values()) client.close();
	}
	
	@Override
	public void onDeviceAdded(Device device)
	{
		Client client = new Client(device);
		clients.put(device.connection, client);
		new Thread(client, "Synergy " + device.getName()).start();
	}
	
	@Override
	public void onDeviceRemoved(Device device)
	{
		Client client = clients.get(device.connection);
		if (client != null) client.close();
	}
	
	@Override
	public void onDeviceChanged(Device device)
	{
		Client client = clients.get(device.connection);
		if (client != null)
		{
			client.device = device;
			client.sendInfo();
		}
	}
	
	private final class Client implements Runnable
	{
		private final Connection connection;
		private final Socket socket = new Socket();
		private final Transport transport;
		private volatile Device device;
		/**
		 * Last pointer position from CINN or DMMV; button and wheel events reuse it, and DINF
		 * sends it back.
		 */
		private int x, y;
		
		Client(Device device)
		{
			this.device = device;
			connection = device.connection;
			transport = new Transport(socket, connection.getRemote());
		}
		
		@Override
		public void run()
		{
			try
			{
				String address = Preferences.getInstance().getString("PREF_KEY_SYNERGY_SERVER");
				// Splits at the last colon, so "localhost:1" gives host localhost and port 1. A
				// null, colonless or non-numeric address throws and ends in the catch below.
				int colon = address.lastIndexOf(':');
				socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
				// A timeout of 0 waits for the greeting without limit.
				byte[] hello = transport.receive(0, true);
				byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
				// The reply repeats the first 11 bytes of the greeting, then the name's length as
				// four bytes and the name itself: 15 bytes plus the name.
				transport.send(ByteBuffer.allocate(15 + name.length).put(hello, 0, 11).putInt(name.length).put(name).array());
				Logger.log(SynergyIntegrator.this, device.getName() + " greeted " + new String(hello, 0, 7, StandardCharsets.US_ASCII));
				while (true)
				{
					ByteBuffer in = ByteBuffer.wrap(transport.receive(0, true));
					String code = new String(in.array(), 0, 4, StandardCharsets.US_ASCII);
					in.position(4);
					// Any code beginning with E ends the session through the catch.
					if (code.startsWith("E")) throw new ProtocolException("Refused: " + code);
					else if (code.equals("QINF")) sendInfo();
					else if (code.equals("CALV")) send("CALV");
					else if (code.equals("COUT")) listener.onDeactivated(connection);
					else if (code.equals("CINN") || code.equals("DMMV"))
					{
						x = in.getShort();
						y = in.getShort();
						if (code.equals("CINN")) listener.onActivated(connection);
						listener.onRange(connection, x, y);
					}
					else if (code.equals("DMDN") || code.equals("DMUP"))
					{
						int button = in.get();
						// Buttons 2 and 3 swap; all other buttons pass through unchanged.
						listener.onMouseButton(connection, x, y, button == 2 || button == 3 ? 5 - button : button, code.equals("DMDN"));
					}
					else if (code.equals("DMWM"))
					{
						// The first value is skipped; the second counts only by its flipped sign,
						// so 120 becomes a yRel of -1.
						in.getShort();
						listener.onMouseMove(connection, x, y, 0, -Integer.signum(in.getShort()));
					}
					else if (code.equals("DKDN") || code.equals("DKUP"))
					{
						int id = in.getShort() & 0xFFFF, mask = in.getShort(), vk;
						char c = 0;
						// Ids 0xEF51 to 0xEF54 map onto the four key codes starting at VK_LEFT.
						// Ids of 0xE000 or more that no branch takes are skipped.
						if (id >= 0xEF51 && id <= 0xEF54) vk = KeyEvent.VK_LEFT + id - 0xEF51;
						else if (id == 0xEF0D) vk = KeyEvent.VK_ENTER;
						else if (id == 0xEFFF) vk = KeyEvent.VK_DELETE;
						else if (id == 0xEF08 || id == 0xEF09 || id == 0xEF1B) vk = id & 0xFF;
						else if (id < 0xE000)
						{
							vk = KeyEvent.getExtendedKeyCodeForChar(id);
							// A character goes along only when mask bits 0x1E are all clear.
							if ((mask & 0x1E) == 0) c = (char) id;
						}
						else continue;
						// Keeps mask bits 0x23 and swaps bits 0x04 and 0x08, so a mask of 0x04
						// becomes 0x08.
						int key = ConnectionHelper.toKeyCode(vk, mask & 0x23 | (mask & 4) << 1 | (mask & 8) >> 1);
						if (code.equals("DKDN")) listener.onKeyTyped(connection, key, c);
						else listener.onKeyReleased(connection, key);
					}
				}
			}
			catch (Exception e)
			{
				Logger.log(SynergyIntegrator.this, device.getName() + ": " + e);
				// remove succeeds only while this client is still mapped. A client already closed
				// by stop or by device removal shows no failure notice.
				if (clients.remove(connection, this)) listener.showMessage(StringResources.getString("SYNERGY_CONNECTION_FAILED_KEY"), null, null);
				close();
			}
		}
		
		void sendInfo()
		{
			send("DINF", 0, 0, device.size.width, device.size.height, 0, x, y);
		}
		
		void send(String code, int... values)
		{
			ByteBuffer out = ByteBuffer.allocate(4 + 2 * values.length).put(code.getBytes(StandardCharsets.US_ASCII));
			for (int value : values) out.putShort((short) value);
			transport.send(out.array());
		}
		
		void close()
		{
			clients.remove(connection, this);
			transport.close();
		}
	}
}
