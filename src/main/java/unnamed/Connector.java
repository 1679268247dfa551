package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The adb host: runs the adb tool found on PATH.
 */
public final class Connector
{
	/** Whether starting the adb server started its daemon, which quitting then stops. */
	public boolean daemonStarted;
	
	public Connector()
	{
		String output = run(null, "start-server");
		daemonStarted = output != null && output.contains("daemon started");
	}
	
	/**
	 * Gives the words of a command that the code keeps hidden. They are not decoded in this
	 * build: it returns null, so nothing runs for them.
	 */
	static String[] command(int[] codes)
	{
		return null;
	}
	
	/**
	 * @return the devices that adb lists as ready
	 */
	List<Endpoint> devices()
	{
		List<Endpoint> devices = new ArrayList<>();
		String output = run(null, "devices", "-l");
		if (output == null) return devices;
		for (String line : output.split("\n"))
		{
			String[] words = line.trim().split("\\s+");
			if (words.length < 2 || !words[1].equals("device")) continue;
			String name = words[0];
			for (String word : words)
			{
				if (word.startsWith("model:")) name = word.substring(6);
			}
			devices.add(new Endpoint(words[0], name));
		}
		return devices;
	}
	
	/**
	 * Forwards a free local port to a port on the device.
	 * 
	 * @return the local port
	 */
	int forward(Endpoint device, int remotePort) throws IOException
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		if (run(device, "forward", "tcp:" + port, "tcp:" + remotePort) == null) throw new IOException("adb forward failed");
		return port;
	}
	
	/**
	 * Switches the device's adb to TCP on the given port, or back to USB.
	 */
	public void changeMode(Endpoint device, boolean wireless, int port, boolean wait, boolean log)
	{
		String output = wireless ? run(device, "tcpip", String.valueOf(port)) : run(device, "usb");
		if (log) Logger.log(this, String.valueOf(output).trim());
	}
	
	/**
	 * @return whether adb is connected to the device at that address
	 */
	public boolean connectTo(String ip, int port, boolean wait, boolean log)
	{
		String output = run(null, "connect", ip + ":" + port);
		if (log) Logger.log(this, String.valueOf(output).trim());
		return output != null && output.contains("connected to");
	}
	
	/**
	 * Runs adb with the arguments, for the given device or for none.
	 * 
	 * @return its output, or null when it could not be run
	 */
	String run(Endpoint device, String... args)
	{
		List<String> command = new ArrayList<>(Arrays.asList("adb"));
		if (device != null) command.addAll(Arrays.asList("-s", device.id));
		command.addAll(Arrays.asList(args));
		return Platform.execute(command.toArray(new String[0]));
	}
}
