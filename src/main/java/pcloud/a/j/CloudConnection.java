package pcloud.a.j;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.c.a_2;

/**
 * The connection of this PC with the cloud: the changes of PUT /device/connection, and the devices
 * of its group as the presence server lists them.
 */
public class CloudConnection
{
	private static final Logger log = LoggerFactory.getLogger(CloudConnection.class);
	private static final CloudConnection instance = new CloudConnection();

	public static CloudConnection instance()
	{
		return instance;
	}

	private static Response answer(Response.Status status, String result)
	{
		return Response.status(status).entity(new JSONObject().put("result", result)).type(MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Signs in again with the fields of the body (tokens, servers) over those of the sign-in; with the
	 * relay ON, checks that the relay reaches this PC. {"result":"OK","relay":"ON"|"OFF"}; 503 -702321
	 * when signed out, 400 -702322 when the sign-in fails, 503 -702323 when the relay does not reach this PC.
	 */
	public Response setConnection(JSONObject body, String relay, HttpServletResponse response, HttpServletRequest request)
	{
		JSONObject current = a_2.v();
		if (current == null || !a_2.a())
			return answer(Response.Status.SERVICE_UNAVAILABLE, "-702321");
		JSONObject changed = new JSONObject(current.toString());
		for (String key : body.keySet())
			changed.put(key, body.get(key));
		if (!"OK".equals(a_2.a(changed, changed.optBoolean("natState", true))))
			return answer(Response.Status.BAD_REQUEST, "-702322");
		boolean on = !"OFF".equalsIgnoreCase(relay);
		if (on)
		{
			try
			{
				HttpPut put = new HttpPut(pcloud.e.a.a.PeerHttpClient.url(a_2.d(), a_2.d(), ":8080", "/api/pCloud/device/connection/keepAlive"));
				put.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
				pcloud.e.a.a.PeerHttpClient.json(put);
			}
			catch (Exception e)
			{
				log.error("relay to this PC: " + e.getMessage());
				return answer(Response.Status.SERVICE_UNAVAILABLE, "-702323");
			}
		}
		return Response.ok(new JSONObject().put("result", "OK").put("relay", on ? "ON" : "OFF"), MediaType.APPLICATION_JSON).build();
	}

	/** The devices of this PC's group {"peers":[{peerId, name, userId, groupId, active, self}]}; throws when signed out or unreachable. */
	public Response peerList(String account) throws Exception
	{
		JSONObject conn = a_2.v();
		if (conn == null || !a_2.a())
			throw new IllegalStateException("signed out");
		String server = conn.getString("presenceServer");
		HttpURLConnection c = (HttpURLConnection) new URL((server.contains("://") ? "" : "http://") + server + "/presence/peers?groupId="
				+ URLEncoder.encode(conn.getString("groupId"), StandardCharsets.UTF_8)).openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(5000);
		JSONArray all = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("peers");
		JSONArray peers = new JSONArray();
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject p = all.getJSONObject(i);
			p.remove("address");
			peers.put(p.put("self", p.optString("peerId").equals(a_2.d())));
		}
		return Response.ok(new JSONObject().put("peers", peers), MediaType.APPLICATION_JSON).build();
	}
}
