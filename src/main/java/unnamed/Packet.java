package unnamed;

/**
 * The content of a MessagePacket: its sub-type and its payload.
 */
public abstract class Packet
{
	public abstract int getType();
	abstract void write(ByteWriter w);
}
