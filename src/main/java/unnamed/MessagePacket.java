package unnamed;

/**
 * Type 2: carries one input or transfer packet, written after its sub-type byte.
 */
public final class MessagePacket extends Message
{
	public final Packet packet;
	
	public MessagePacket(Packet packet)
	{
		this.packet = packet;
	}
	
	@Override
	public byte[] toBytes()
	{
		ByteWriter w = new ByteWriter(getType()).writeByte(packet.getType());
		packet.write(w);
		return w.toBytes();
	}
	
	@Override
	public int getType() { return 2; }
}
