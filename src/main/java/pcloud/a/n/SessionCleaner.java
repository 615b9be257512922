package pcloud.a.n;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Housekeeping of the session stores: every hour it removes the finished and stopped sessions
 * left unchanged for the given number of hours.
 */
public class SessionCleaner
{
	private final Timer timer = new Timer("SessionScheduler", true);

	public void start(final int hours)
	{
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				ArrayList<SessionStore> stores;
				synchronized (SessionStore.all)
				{
					stores = new ArrayList<SessionStore>(SessionStore.all);
				}
				for (SessionStore store : stores)
					store.expire(hours * 3600000L);
			}
		}, 60000L, 3600000L);
	}
}
