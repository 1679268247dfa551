package unnamed;

/**
 * Type 3: a device's screen size and dpi. The name is not sent; it is the device's id.
 */
public final class BoundsMessage extends Message
{
	public final int width, height, scale, reserved;
	public String name;
	
	public BoundsMessage(int width, int height, int scale, int reserved)
	{
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.reserved = reserved;
	}
	
	@Override
	public byte[] toBytes()
	{
		return new ByteWriter(getType()).writeInt(width).writeInt(height).writeInt(scale).writeInt(reserved).toBytes();
	}
	
	@Override
	public int getType() { return 3; }
}
