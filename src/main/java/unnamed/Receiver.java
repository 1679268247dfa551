package unnamed;

import java.net.SocketTimeoutException;

public final class Receiver extends Worker
{
	private Transport transporter;
	public DataListener listener;
	
	public Receiver(Transport transporter)
	{
		this.transporter = transporter;
	}

	/**
	 * Polls until stopped. A timeout just loops again so isStopped is rechecked. Any other
	 * exception ends the loop and calls onEnd, unless stopping was already requested.
	 */
	@Override
	public final void work()
	{
		byte[] data;
		while (!isStopped())
		{
			try
			{
				data = transporter.receive(100, true);
			}
			
			// Look for exceptions telling us that no data is available
			catch (SocketTimeoutException e)
			{ 
				continue;
			}
			catch (Exception e)
			{
				// No exceptions expected, log
				
				if (isStopped()) return; // Do not log an error if the exception had been thrown because this Receiver is about to be ended
				
				Logger.log(this, "Exception while receiving from transporter: " + e);
				if (listener != null) listener.onEnd();
				return;
			}
			
			if (listener != null) listener.onData(data);
		}
	}

	public interface DataListener
	{
		public void onData(byte[] data);
		public void onEnd();
	}
}
