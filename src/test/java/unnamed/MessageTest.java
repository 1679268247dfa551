package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest
{
	private static Message roundTrip(Message message)
	{
		byte[] bytes = message.toBytes();
		Message parsed = Message.parse(bytes);
		assertEquals(message.getClass(), parsed.getClass());
		assertArrayEquals(bytes, parsed.toBytes());
		return parsed;
	}
	
	@Test
	public void everyMessageDecodesToItsOwnValues()
	{
		ControlPacket control = new ControlPacket();
		control.action = 3;
		control.argument = "10.0.0.7";
		ControlPacket decoded = (ControlPacket) roundTrip(control);
		assertEquals(3, decoded.action);
		assertEquals("10.0.0.7", decoded.argument);
		
		MeasurementBatch batch = new MeasurementBatch();
		batch.entries.add(new FileEntry("dev1/a.txt"));
		batch.entries.add(new FileEntry("server//tmp/ü.txt"));
		Packet[] packets = { new ActiveMessage(true), new TextPacket("héllo"), new ConfigPacket(65, 'a', true),
				new ConfigPacket(27, false), new RangeValue(5, 6), new MouseButtonMessage(1, true, 7, 8),
				new MouseMoveMessage(1, 2, 0, -1), new BatchPacket(batch), new NamedValue("caption", true) };
		for (Packet packet : packets)
		{
			assertEquals(packet.getClass(), ((MessagePacket) roundTrip(new MessagePacket(packet))).packet.getClass());
		}
		
		roundTrip(new BoundsMessage(1080, 1920, 320, 0));
		FailureEvent failure = (FailureEvent) roundTrip(new FailureEvent("dev1", "server", "dev1/a", FailureEvent.TRANSFER_FAILED));
		assertEquals(FailureEvent.TRANSFER_FAILED, failure.reason);
		FullMessage full = (FullMessage) roundTrip(new FullMessage("server", "dev1", "server//tmp/a", true, false, new byte[] { 1, 2 }));
		assertTrue(full.start && !full.finished);
	}
	
	@Test
	public void shortOrUnknownInputGivesNull()
	{
		assertNull(Message.parse(new byte[] { 0, 0 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 9 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 2 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 2, 8 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 2, 4 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 3, 0, 0, 0, 1 }));
		assertNull(Message.parse(new byte[] { 0, 0, 0, 4 }));
	}
}
