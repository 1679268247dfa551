/*
 * Packet of sub-type 4 for one button press or release at a point. write and parse both use the
 * order button, pressed, x, y.
 */
package unnamed;

/**
 * Sub-type 4: a mouse button pressed or released at a point.
 */
public final class MouseButtonMessage extends Packet
{
	public final int button, x, y;
	public final boolean pressed;
	
	public MouseButtonMessage(int button, boolean pressed, int x, int y)
	{
		this.button = button;
		this.pressed = pressed;
		this.x = x;
		this.y = y;
	}
	
	public static MouseButtonMessage parse(ByteReader reader)
	{
		// An exhausted reader gives null rather than a half-read packet.
		if (reader.isEnd()) return null;
		return new MouseButtonMessage(reader.readInt(), reader.readBoolean(), reader.readInt(), reader.readInt());
	}
	
	@Override
	public int getType() { return 4; }
	
	@Override
	void write(ByteWriter w) { w.writeInt(button).writeBoolean(pressed).writeInt(x).writeInt(y); }
}
