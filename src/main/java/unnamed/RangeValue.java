package unnamed;

/**
 * Sub-type 3: the pointer's position on the device.
 */
public final class RangeValue extends Packet
{
	public final int x, y;
	
	public RangeValue(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public int getType() { return 3; }
	
	@Override
	void write(ByteWriter w) { w.writeInt(x).writeInt(y).writeInt(0); }
}
