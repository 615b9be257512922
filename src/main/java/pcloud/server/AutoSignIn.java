package pcloud.server;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs in again with the connection information that the last sign-in stored, if any.
 */
public class AutoSignIn implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(AutoSignIn.class);

	public void run()
	{
		JSONObject saved = pcloud.a.c.a_2.v();
		if (saved == null || pcloud.a.c.a_2.a())
			return;
		String result = pcloud.a.c.a_2.a(saved, saved.optBoolean("natState", true));
		log.info("AutoSignIn : " + result);
	}
}
