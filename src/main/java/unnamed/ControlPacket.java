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
		ByteWriter w = new ByteWriter(getType()).writeInt(action);
		if (argument != null) w.writeString(argument);
		return w.toBytes();
	}
	
	@Override
	public int getType() { return 1; }
}
