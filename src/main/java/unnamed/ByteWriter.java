/*
 * Builds a message in memory: the constructor writes the type, each chained call appends bytes,
 * and toBytes returns everything written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes what ByteReader reads: a message's four-byte type first, then its values.
 */
final class ByteWriter
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	ByteWriter(int type)
	{
		writeInt(type);
	}
	
	ByteWriter writeInt(int value)
	{
		// write keeps only the low 8 bits, so shifts of 24, 16, 8 and 0 give the most significant
		// byte first; 0x01020304 becomes 01 02 03 04.
		for (int shift = 24; shift >= 0; shift -= 8) out.write(value >> shift);
		return this;
	}
	
	ByteWriter writeByte(int value)
	{
		out.write(value);
		return this;
	}
	
	ByteWriter writeBoolean(boolean value)
	{
		return writeByte(value ? 1 : 0);
	}
	
	ByteWriter writeChar(char c)
	{
		// High byte first, then low.
		return writeByte(c >> 8).writeByte(c);
	}
	
	ByteWriter writeString(String s)
	{
		// The prefix counts UTF-8 bytes, not characters: "é" is written with length 2.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		return writeInt(bytes.length).writeBytes(bytes);
	}
	
	ByteWriter writeBytes(byte[] bytes)
	{
		out.write(bytes, 0, bytes.length);
		return this;
	}
	
	byte[] toBytes()
	{
		return out.toByteArray();
	}
}
