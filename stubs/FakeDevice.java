// Stand-in for the device app (a device), registered with stubs/adb. Run by hand:
// java -cp target/classes stubs/FakeDevice.java SERIAL MODEL [WIDTH HEIGHT DPI]
package unnamed;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** A fake device: sends its bounds on each connection, prints what it gets, serves and saves files. */
public final class FakeDevice
{
	public final String serial;
	public final File dir;
	public volatile BoundsMessage bounds;
	public final List<Message> received = new CopyOnWriteArrayList<>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	public FakeDevice(String serial, String model, int width, int height, int dpi) throws IOException
	{
		this.serial = serial;
		bounds = new BoundsMessage(width, height, dpi, 0);
		String d = System.getenv("ADB_STUB_DIR");
		dir = new File(d == null ? "/tmp/adb-stub" : d, "devices/" + serial);
		new File(dir, "files").mkdirs();
		new File(dir, "tcpip").delete();
		Files.write(new File(dir, "model").toPath(), model.getBytes());
		Files.write(new File(dir, "port").toPath(), ("" + server.getLocalPort()).getBytes());
		new Thread(() -> {
			try { while (true) { Socket s = server.accept(); sockets.add(s); new Thread(() -> serve(s)).start(); } }
			catch (IOException e) {}
		}).start();
	}

	private void serve(Socket s)
	{
		String c = serial + " #" + s.getPort();
		System.out.println(c + " connected");
		try (DataInputStream in = new DataInputStream(s.getInputStream()))
		{
			for (send(s, bounds);;)
			{
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				Message m = Message.parse(b);
				System.out.println(c + " got " + str(m));
				if (m != null) received.add(m);
				FailureEvent f = m instanceof FailureEvent ? (FailureEvent) m : null;
				if (f != null && f.reason == 0)
					try { send(s, new FullMessage(serial, f.source, f.path, true, true, Files.readAllBytes(file(f.path).toPath()))); }
					catch (IOException e) { send(s, new FailureEvent(serial, f.source, f.path, FailureEvent.TRANSFER_FAILED)); }
				FullMessage g = m instanceof FullMessage ? (FullMessage) m : null;
				if (g == null || g.target.equals("server")) continue;
				file(g.path).getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file(g.path), !g.start)) { out.write(g.data); }
			}
		}
		catch (IOException e) {}
		sockets.remove(s);
		System.out.println(c + " closed");
	}

	private File file(String path)
	{
		return new File(dir, "files/" + path.substring(path.indexOf('/') + 1));
	}

	private static boolean send(Socket s, Message m)
	{
		byte[] b = m.toBytes();
		try { synchronized (s) { s.getOutputStream().write(ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array()); } }
		catch (IOException e) { return false; }
		return true;
	}

	/** Sends a frame on the newest connection; false when there is none or it failed. */
	public boolean send(Message m)
	{
		int n = sockets.size();
		return n > 0 && send(sockets.get(n - 1), m);
	}

	/** Unregisters from the adb stand-in and closes every socket. */
	public void close()
	{
		new File(dir, "port").delete();
		try { server.close(); for (Socket s : sockets) s.close(); } catch (IOException e) {}
	}

	static String str(Object o)
	{
		String t = "";
		if (o instanceof byte[]) return ((byte[]) o).length + " bytes";
		if (o instanceof Character && (Character) o < ' ') return "" + (int) (Character) o;
		if (o instanceof List) { for (Object e : (List<?>) o) t += " " + str(e); return "[" + t + " ]"; }
		if (o == null || !o.getClass().getName().startsWith("unnamed.")) return "" + o;
		for (Field f : o.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers())) try { t += " " + f.getName() + "=" + str(f.get(o)); } catch (Exception e) {}
		return o.getClass().getSimpleName() + "(" + t + " )";
	}

	private static int p(String s) { return Integer.parseInt(s); }

	public static void main(String[] a) throws Exception
	{
		boolean n = a.length > 4;
		FakeDevice d = new FakeDevice(a[0], a[1], n ? p(a[2]) : 1080, n ? p(a[3]) : 1920, n ? p(a[4]) : 420);
		Runtime.getRuntime().addShutdownHook(new Thread(d::close));
		System.out.println(d.serial + " listening on " + d.server.getLocalPort());
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;)
		{
			String[] w = l.trim().split("\\s+");
			Message m = null;
			try
			{
				switch (w[0])
				{
				case "text": m = new MessagePacket(new TextPacket(l.trim().substring(5))); break;
				case "request": m = new FailureEvent(d.serial, w[1], w[2]); break;
				case "bounds": m = d.bounds = new BoundsMessage(p(w[1]), p(w[2]), p(w[3]), 0); break;
				case "action":
					ControlPacket c = new ControlPacket();
					c.action = p(w[1]);
					c.argument = w.length > 2 ? w[2] : null;
					m = c;
					break;
				case "batch":
					MeasurementBatch b = new MeasurementBatch();
					for (int i = 1; i < w.length; i++) b.entries.add(new FileEntry(w[i]));
					m = new MessagePacket(new BatchPacket(b));
				}
			}
			catch (RuntimeException e) {}
			System.out.println(m == null ? "? text|action|batch|request|bounds" : d.send(m) ? "sent " + str(m) : "not sent: no connection");
		}
	}
}
