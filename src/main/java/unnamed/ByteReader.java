package unnamed;

import java.nio.charset.Charset;

/**
 * Reads big-endian values from a byte array, starting at a position.
 */
public final class ByteReader
{
	public final byte[] data;
	public int position;
	
	public ByteReader(byte[] data, int position)
	{
		this.data = data;
		this.position = position;
	}
	
	public int readInt()
	{
		int value = 0;
		for (int i = 0; i < 4; i++) value = (value << 8) | (data[position++] & 0xFF);
		return value;
	}
	
	public boolean readBoolean()
	{
		return data[position++] != 0;
	}
	
	/**
	 * Reads a four-byte length, then that many bytes of text.
	 */
	public String readString(Charset charset)
	{
		int length = readInt();
		String s = new String(data, position, length, charset);
		position += length;
		return s;
	}
	
	public boolean isEnd()
	{
		return position >= data.length;
	}
}
