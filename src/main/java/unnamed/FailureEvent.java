/*
 * Message of type 4 carrying a source, a target, a path and a reason code. toBytes writes those
 * four fields in the same order that parse reads them back, and reason 0 marks a request.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Type 4: a request for a file (reason 0) or the report that its transfer failed.
 */
public final class FailureEvent extends Message
{
	public static final int TRANSFER_FAILED = 1;
	
	public final String source, target, path;
	public final int reason;
	
	/**
	 * Builds a request, whose reason is always 0.
	 */
	public FailureEvent(String source, String target, String path)
	{
		this(source, target, path, 0);
	}
	
	public FailureEvent(String source, String target, String path, int reason)
	{
		this.source = source;
		this.target = target;
		this.path = path;
		this.reason = reason;
	}
	
	public static FailureEvent parse(byte[] bytes)
	{
		ByteReader reader = new ByteReader(bytes, 4);
		// A payload with nothing to read gives null instead of failing partway through the fields.
		if (reader.isEnd()) return null;
		return new FailureEvent(reader.readString(StandardCharsets.UTF_8), reader.readString(StandardCharsets.UTF_8),
				reader.readString(StandardCharsets.UTF_8), reader.readInt());
	}
	
	@Override
	public byte[] toBytes()
	{
		return new ByteWriter(getType()).writeString(source).writeString(target).writeString(path).writeInt(reason).toBytes();
	}
	
	@Override
	public int getType() { return 4; }
}
