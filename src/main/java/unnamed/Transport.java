package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Frames over a socket: a four-byte big-endian length, then the message.
 */
public final class Transport
{
	public final Endpoint endpoint;
	private final Socket socket;
	
	public Transport(Socket socket, Endpoint endpoint)
	{
		this.socket = socket;
		this.endpoint = endpoint;
	}
	
	/**
	 * @return false when the frame could not be written
	 */
	public synchronized boolean send(byte[] data)
	{
		try
		{
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Waits up to timeout milliseconds for the next frame to begin, then reads it whole.
	 * 
	 * @throws java.net.SocketTimeoutException	when no frame began in time
	 */
	public byte[] receive(int timeout, boolean whole) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		socket.setSoTimeout(timeout);
		int first = in.read();
		if (first < 0) throw new EOFException();
		socket.setSoTimeout(0);
		byte[] data = new byte[(first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}
	
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Logger.log(this, "Could not close socket: " + e);
		}
	}
}
