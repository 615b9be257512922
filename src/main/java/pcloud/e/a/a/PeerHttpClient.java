package pcloud.e.a.a;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import pcloud.e.b.PeerUnreachableException;

/**
 * HTTP client to the other devices of the user. A peer is reached directly at the address it
 * registered with the presence server, or through the relay (port 8080 of the relay host).
 */
public class PeerHttpClient extends DefaultHttpClient
{
	public PeerHttpClient()
	{
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(getParams(), 10000);
		setHttpRequestRetryHandler(new org.apache.http.impl.client.DefaultHttpRequestRetryHandler(0, false));
	}

	/**
	 * URL of the REST uri on device peerId: through the relay when port is given (":8080"), else
	 * direct to the peer's registered address (through the relay when it registered none).
	 */
	public static String url(String peerId, String localPeer, String port, String uri)
	{
		JSONObject peer = port == null || port.isEmpty() ? pcloud.a.c.a_2.peer(peerId) : null;
		if (peer != null && !peer.optString("address").isEmpty())
			return "http://" + peer.getString("address") + uri;
		return "http://" + pcloud.a.c.a_2.relayHost() + (port == null || port.isEmpty() ? ":8080" : port) + "/relay/"
				+ URLEncoder.encode(peerId == null ? "" : peerId, StandardCharsets.UTF_8) + uri;
	}

	/** "?name=value&..." with the values encoded; null values are left out. */
	public static String query(String... nameValues)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			if (nameValues[i + 1] != null)
				b.append(b.length() == 0 ? "?" : "&").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		return b.toString();
	}

	/** Executes a request to a peer: its JSON answer, or IllegalStateException with the answer's result when not 200. */
	public static JSONObject json(HttpUriRequest req) throws IOException
	{
		PeerHttpClient client = new PeerHttpClient();
		try
		{
			CloseableHttpResponse r = client.execute(req);
			String text = r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity(), "UTF-8");
			JSONObject o = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
			if (r.getStatusLine().getStatusCode() != 200)
				throw new IllegalStateException(o.optString("result", "-910512"));
			return o;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/** Executes the request; a relay without a route to the peer gives j. */
	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException
	{
		CloseableHttpResponse res = super.execute(request);
		if (res.getStatusLine().getStatusCode() == 502 && request.getURI().getPath().startsWith("/relay/"))
		{
			EntityUtils.consumeQuietly(res.getEntity());
			throw new PeerUnreachableException("peer not reachable through the relay: " + request.getURI());
		}
		return res;
	}
}
