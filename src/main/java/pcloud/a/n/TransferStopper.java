package pcloud.a.n;

/**
 * Stops the running device-to-device transfers of an account.
 */
public class TransferStopper
{
	/** Stops the account's senders, receivers and downloads, and waits for them to end. */
	public static void stop(String acct) throws InterruptedException
	{
		pcloud.a.p.TransferThreads.stop(acct);
	}
}
