package unnamed;

/**
 * Sub-type 0: the device gets or loses control of the pointer.
 */
public final class ActiveMessage extends Packet
{
	public final boolean active;
	
	public ActiveMessage(boolean active)
	{
		this.active = active;
	}
	
	@Override
	public int getType() { return 0; }
	
	@Override
	void write(ByteWriter w) { w.writeBoolean(active); }
}
