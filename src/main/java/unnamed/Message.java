package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class Message
{
	public abstract byte[] toBytes();
	public int getType() { return -1; }
	
	/**
	 * Decodes a message whose first four bytes hold a big-endian type code. Returns null for null
	 * input, fewer than four bytes, or an unknown type.
	 */
	public static Message parse(byte[] bytes)
	{
		if (bytes == null || bytes.length < 4) return null;
		
		// Big-endian, so bytes 00 00 00 02 give type 2. The 0xFF masks stop negative bytes from
		// sign-extending into the higher bits.
		int type = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		switch (type)
		{
		case 1:
		{
			ControlPacket packet = new ControlPacket();
			
			ByteReader reader = new ByteReader(bytes, 4); // Skip 4 bytes as these were used to determine the type of packet
			
			packet.action = reader.readInt();
			// The argument string is optional and is read only when bytes remain after the action.
			if (reader.position != reader.data.length)
			{
				packet.argument = reader.readString(StandardCharsets.UTF_8);
			}
			
			return packet;
		}
		case 2:
		{
			ByteReader reader = new ByteReader(bytes, 4); // Skip 4 bytes as these were used to determine the type of message
			
			// Type 2 needs at least one sub-type byte after the four header bytes.
			if (reader.position >= reader.data.length) return null;
			
			byte packetType = reader.data[reader.position];
			reader.position++;
			
			Packet packet;
			switch (packetType)
			{
			case 0:
			{
				if (!reader.isEnd())
				{
					boolean active = reader.readBoolean();
					packet = new ActiveMessage(active);
					break;
				}
				packet = null;
				break;
			}
			case 1:
			{
				if (!reader.isEnd())
				{
					// The text takes up the rest of the data
					String s = new String(reader.data, reader.position, reader.data.length - reader.position, StandardCharsets.UTF_8);
					reader.position = reader.data.length;
					packet = new TextPacket(s);
					break;
				}
				packet = null;
				break;
			}
			case 2:
			{
				if (!reader.isEnd())
				{
					int code = reader.readInt();
					// The two character bytes are read straight from the array, so check first that
					// both remain.
					if (reader.position + 2 > reader.data.length)
					{
						packet = null;
						break;
					}
					// The character is an unsigned 16-bit big-endian value held in a char (0 to 65535).
					// For example, bytes 01 00 give 256.
					char character = (char) (((reader.data[reader.position] & 0xFF) << 8) | (reader.data[reader.position + 1] & 0xFF));
					reader.position += 2;
					boolean pressed = reader.readBoolean();
					packet = new ConfigPacket(code, character, pressed);
					break;
				}
				packet = null;
				break;
			}
			case 3:
			{
				if (!reader.isEnd())
				{
					int x = reader.readInt();
					int y = reader.readInt();
					reader.readInt(); // Third value is read but not used
					packet = new RangeValue(x, y);
					break;
				}
				packet = null;
				break;
			}
			case 4:
				packet = MouseButtonMessage.parse(reader);
				break;
			case 5:
				packet = MouseMoveMessage.parse(reader);
				break;
			case 6:
				packet = BatchPacket.parse(reader);
				break;
			case 7:
			{
				if (!reader.isEnd())
				{
					String name = reader.readString(StandardCharsets.UTF_8);
					boolean value = reader.readBoolean();
					packet = new NamedValue(name, value);
					break;
				}
				packet = null;
				break;
			}
			default:
				packet = null;
				break;
			}
			
			// An unknown or empty sub-type gives null, like any message that cannot be decoded.
			if (packet == null) return null;
			return new MessagePacket(packet);
		}
		case 3:
		{
			// Four big-endian ints for width, height, scale and a reserved value follow at offsets
			// 4, 8, 12 and 16, so 20 bytes are the minimum. Any extra bytes are ignored.
			if (bytes.length < 20) return null;
			
			int width = ((bytes[4] & 0xFF) << 24) | ((bytes[5] & 0xFF) << 16) | ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
			int height = ((bytes[8] & 0xFF) << 24) | ((bytes[9] & 0xFF) << 16) | ((bytes[10] & 0xFF) << 8) | (bytes[11] & 0xFF);
			int scale = ((bytes[12] & 0xFF) << 24) | ((bytes[13] & 0xFF) << 16) | ((bytes[14] & 0xFF) << 8) | (bytes[15] & 0xFF);
			int reserved = ((bytes[16] & 0xFF) << 24) | ((bytes[17] & 0xFF) << 16) | ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
			
			return new BoundsMessage(width, height, scale, reserved);
		}
		case 4:
			return FailureEvent.parse(bytes);
		case 5:
		{
			ByteReader reader = new ByteReader(bytes, 4); // Skip 4 bytes as these were used to determine the type of message
			
			String source = reader.readString(StandardCharsets.UTF_8);
			String target = reader.readString(StandardCharsets.UTF_8);
			String path = reader.readString(StandardCharsets.UTF_8);
			
			boolean start = reader.readBoolean();
			boolean finished = reader.readBoolean();
			
			// The data is every byte left after the two flags and may be empty.
			byte[] data = Arrays.copyOfRange(reader.data, reader.position, reader.data.length);
			reader.position = reader.data.length;
			
			return new FullMessage(source, target, path, start, finished, data);
		}
		default:
			return null;
		}
	}
}
