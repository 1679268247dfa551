package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Sub-type 1: text, taking up the rest of the message.
 */
public final class TextPacket extends Packet
{
	public final String text;
	
	public TextPacket(String text)
	{
		this.text = text;
	}
	
	@Override
	public int getType() { return 1; }
	
	@Override
	void write(ByteWriter w) { w.writeBytes(text.getBytes(StandardCharsets.UTF_8)); }
}
