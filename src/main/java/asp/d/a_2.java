package asp.d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link to the desktop agent, and the stop of the active transfers at shutdown.
 */
public class a_2
{
	private static final Logger log = LoggerFactory.getLogger(a_2.class);

	/** Stops the active transfer sessions and their threads. */
	public static void a()
	{
		log.info("stop active transfers");
		try
		{
			pcloud.a.p.a_2.stop(null);
		}
		catch (InterruptedException e)
		{
			log.error(e.getMessage());
		}
		pcloud.a.n.s.stopAll();
	}

	/** TEMPORARY */
	public static void a(int agentPort)
	{
	}

	/** TEMPORARY */
	public static void b()
	{
	}
}
