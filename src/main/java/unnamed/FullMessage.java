/*
 * Message of type 5 carrying one chunk of a file from a source to a target; start and finished
 * mark the first and last chunk.
 */
package unnamed;

/**
 * Type 5: a chunk of a file's data.
 */
public final class FullMessage extends Message
{
	public final String source, target, path;
	public final boolean start, finished;
	public final byte[] data;
	
	public FullMessage(String source, String target, String path, boolean start, boolean finished, byte[] data)
	{
		this.source = source;
		this.target = target;
		this.path = path;
		this.start = start;
		this.finished = finished;
		this.data = data;
	}
	
	@Override
	public byte[] toBytes()
	{
		// This is the wire order, ending with the data bytes.
		return new ByteWriter(getType()).writeString(source).writeString(target).writeString(path)
				.writeBoolean(start).writeBoolean(finished).writeBytes(data).toBytes();
	}
	
	@Override
	public int getType() { return 5; }
}
