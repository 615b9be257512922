package pcloud.device.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CloseConnection job of DELETE /device/connection: signs this PC out of the cloud.
 */
class a_2 implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(a_2.class);
	private final String account;

	a_2(DeviceService service, String account)
	{
		this.account = account;
	}

	public void run()
	{
		pcloud.a.c.a_2.signOut();
		logger.info("signed out: " + account);
	}
}
