package unnamed;

/**
 * Runs work() on a thread of its own until stopped.
 */
public abstract class Worker
{
	private volatile boolean stopped;
	
	public abstract void work();
	
	public void start()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				work();
			}
		}, getClass().getSimpleName()).start();
	}
	
	public void stop() { stopped = true; }
	public boolean isStopped() { return stopped; }
}
