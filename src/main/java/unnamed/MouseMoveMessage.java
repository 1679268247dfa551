package unnamed;

/**
 * Sub-type 5: a relative movement at a point; the wheel is sent as one.
 */
public final class MouseMoveMessage extends Packet
{
	public final int x, y, xRel, yRel;
	
	public MouseMoveMessage(int x, int y, int xRel, int yRel)
	{
		this.x = x;
		this.y = y;
		this.xRel = xRel;
		this.yRel = yRel;
	}
	
	public static MouseMoveMessage parse(ByteReader reader)
	{
		if (reader.isEnd()) return null;
		return new MouseMoveMessage(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
	}
	
	@Override
	public int getType() { return 5; }
	
	@Override
	void write(ByteWriter w) { w.writeInt(x).writeInt(y).writeInt(xRel).writeInt(yRel); }
}
