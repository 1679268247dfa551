package unnamed;

/**
 * Sub-type 2: a key pressed or released, with its character when it has one (else 0).
 */
public final class ConfigPacket extends Packet
{
	public final int code;
	public final char character;
	public final boolean pressed;
	
	public ConfigPacket(int code, char character, boolean pressed)
	{
		this.code = code;
		this.character = character;
		this.pressed = pressed;
	}
	
	public ConfigPacket(int code, boolean pressed)
	{
		this(code, (char) 0, pressed);
	}
	
	@Override
	public int getType() { return 2; }
	
	@Override
	void write(ByteWriter w) { w.writeInt(code).writeChar(character).writeBoolean(pressed); }
}
