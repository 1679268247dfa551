/*
 * Carries file names as a four-byte count followed by that many length-prefixed UTF-8 strings;
 * parse reads this layout into a MeasurementBatch, and write emits it.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Sub-type 6: the names of files offered for transfer.
 */
public final class BatchPacket extends Packet
{
	public final MeasurementBatch batch;
	
	public BatchPacket(MeasurementBatch batch)
	{
		this.batch = batch;
	}
	
	public static BatchPacket parse(ByteReader reader)
	{
		// An exhausted reader yields null, not an empty batch.
		if (reader.isEnd()) return null;
		MeasurementBatch batch = new MeasurementBatch();
		// A count of zero or below adds no entries.
		for (int i = reader.readInt(); i > 0; i--) batch.entries.add(new FileEntry(reader.readString(StandardCharsets.UTF_8)));
		return new BatchPacket(batch);
	}
	
	@Override
	public int getType() { return 6; }
	
	@Override
	void write(ByteWriter w)
	{
		w.writeInt(batch.entries.size());
		for (FileEntry e : batch.entries) w.writeString(e.name);
	}
}
