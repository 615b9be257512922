package pcloud.device.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CloseConnection job of DELETE /device/connection: signs this PC out of the cloud.
 */
class CloseConnection implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(CloseConnection.class);
	private final String account;

	CloseConnection(DeviceService service, String account)
	{
		this.account = account;
	}

	public void run()
	{
		pcloud.a.c.a_2.signOut();
		logger.info("signed out: " + account);
	}
}
