package unnamed;

/**
 * Type 1: a device asks the server for an action, with an optional argument.
 */
public final class ControlPacket extends Message
{
	public int action;
	public String argument;
	
	@Override
	public byte[] toBytes()
	{
		ByteWriter w = new ByteWriter(getSize()).writeInt(action);
		if (argument != null) w.writeString(argument);
		return w.toBytes();
	}
	
	@Override
	public int getSize() { return 1; }
}
