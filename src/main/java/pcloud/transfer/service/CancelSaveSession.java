/*
 * Sends one HTTP DELETE to a save-session URL on the target device and logs the status code or the
 * error; the outer service is not kept.
 */
package pcloud.transfer.service;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels the save session on the target device of a cancelled upload.
 */
class CancelSaveSession implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(CancelSaveSession.class);
	private final String url;

	CancelSaveSession(FileTransferService outer, String url)
	{
		this.url = url;
	}

	public void run()
	{
		pcloud.e.a.a.PeerHttpClient client = new pcloud.e.a.a.PeerHttpClient();
		try
		{
			HttpResponse res = client.execute(new HttpDelete(url));
			log.info("CancelUpload " + url + " : " + res.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			log.error("CancelUpload " + url + " : " + e.getMessage());
		}
		finally
		{
			// The connection manager is shut down after success and failure alike, so each run
			// releases its connections.
			client.getConnectionManager().shutdown();
		}
	}
}
