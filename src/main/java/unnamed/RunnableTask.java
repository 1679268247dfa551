package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that runs a given Runnable.
 */
public final class RunnableTask extends TimerTask {
	
	private Runnable runnable; 
	
	public RunnableTask(final Runnable runnable){
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		runnable.run();		
	}

}
