package c.a.a;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.Settings;

/**
 * Client of the remote wake-up registration: registers this PC's MAC address with the cloud so that
 * it can be woken over the network (Wake-on-LAN). The server is the presence server of the sign-in;
 * the registration id is kept in the settings.
 */
public class WakeUpClient
{
	private static final Logger log = LoggerFactory.getLogger(WakeUpClient.class);
	private static final WakeUpClient instance = new WakeUpClient();

	public static WakeUpClient instance()
	{
		return instance;
	}

	/** Whether this PC has a network card with a hardware address to be woken by. */
	public boolean hasMacAddress()
	{
		return !pcloud.g.ProgramInfo.mac().isEmpty();
	}

	/** The id of the registration, "" when none. */
	public String registrationId()
	{
		return Settings.get("wakeupRegistration", "");
	}

	/**
	 * Registers (ON) or removes the registration (OFF): 1000 when done, 2000 when signed out, 2001
	 * without a server, 2002 without a MAC address, 3000 when the server is not reached, or the
	 * server's own code (4000-4008) when it refuses.
	 */
	public int setRegistration(String mode)
	{
		JSONObject conn = pcloud.a.c.a_2.v();
		String server = conn == null ? "" : conn.optString("presenceServer", "");
		if (pcloud.a.c.a_2.d() == null)
			return 2000;
		if (server.isEmpty())
			return 2001;
		if (!hasMacAddress())
			return 2002;
		boolean on = mode.equalsIgnoreCase("ON");
		try
		{
			String url = server + "/wakeup/registrations" + (on ? "" : "/" + URLEncoder.encode(registrationId(), StandardCharsets.UTF_8));
			HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
			h.setConnectTimeout(3000);
			h.setReadTimeout(5000);
			h.setRequestMethod(on ? "POST" : "DELETE");
			if (on)
			{
				h.setDoOutput(true);
				h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				h.getOutputStream().write(("peerId=" + URLEncoder.encode(pcloud.a.c.a_2.d(), StandardCharsets.UTF_8) + "&mac="
						+ URLEncoder.encode(pcloud.g.ProgramInfo.mac(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			}
			int status = h.getResponseCode();
			JSONObject answer = new JSONObject(new String((status == 200 ? h.getInputStream() : h.getErrorStream()).readAllBytes(),
					StandardCharsets.UTF_8));
			if (status != 200)
				return answer.optInt("error", 3000);
			Settings.set("wakeupRegistration", on ? answer.getString("RegistrationID") : "");
			return 1000;
		}
		catch (Exception e)
		{
			log.error("remote wake-up " + server + ": " + e.getMessage());
			return 3000;
		}
	}
}
