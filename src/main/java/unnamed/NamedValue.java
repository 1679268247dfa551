package unnamed;

/**
 * Sub-type 7: a caption for the device to show, and whether it stays.
 */
public final class NamedValue extends Packet
{
	public final String name;
	public final boolean value;
	
	public NamedValue(String name, boolean value)
	{
		this.name = name;
		this.value = value;
	}
	
	@Override
	public int getType() { return 7; }
	
	@Override
	void write(ByteWriter w) { w.writeString(name).writeBoolean(value); }
}
