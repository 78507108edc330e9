// the worker's wake-up event: signal() wakes one await(), or the next one to come
public class TEvent
{
	private boolean signaled = false;

	public synchronized void signal()
	{
		signaled = true;
		notify();
	}

	public synchronized void await(long ms)
	{
		if (!signaled)
		{
			try
			{
				wait(ms);
			}
			catch (InterruptedException e)
			{
			}
		}

		signaled = false;
	}
}
