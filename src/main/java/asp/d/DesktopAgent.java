package asp.d;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.g.Settings;

/**
 * Link to the desktop agent (the player and tray program on this PC, listening on loopback at the
 * port it announces), and the stop of the active transfers at shutdown.
 */
public class DesktopAgent
{
	private static final Logger log = LoggerFactory.getLogger(DesktopAgent.class);
	private static volatile int port = Integer.parseInt(Settings.get("agentPort", "0"));
	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

	/** Stops the active transfer sessions and their threads. */
	public static void stopTransfers()
	{
		log.info("stop active transfers");
		try
		{
			pcloud.a.p.TransferThreads.stop(null);
		}
		catch (InterruptedException e)
		{
			log.error(e.getMessage());
		}
		pcloud.a.n.SessionStore.stopAll();
	}

	/** Keeps the port the agent listens on. */
	public static void setPort(int agentPort)
	{
		port = agentPort;
		Settings.set("agentPort", String.valueOf(agentPort));
	}

	/**
	 * Sends a command (MEDIA_PLAY with the play-list file, FILE_PLAY with a file path, COPY_LINK with
	 * a text) to the agent: its answer {"result":...}, or null when it cannot be reached.
	 */
	public static JSONObject send(String command, String arg) throws InterruptedException
	{
		if (port <= 0)
		{
			log.error("agent port unknown: " + command);
			return null;
		}
		try
		{
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + command)).timeout(Duration.ofSeconds(10))
					.header("Content-Type", "text/plain; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(arg == null ? "" : arg, StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() != 200)
			{
				log.error("agent " + command + ": " + response.statusCode());
				return null;
			}
			return new JSONObject(response.body());
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("agent " + command + ": " + e);
			return null;
		}
	}

	/** Tells the agent that the codec pack is enabled. */
	public static void enableCodec()
	{
		try
		{
			send("CODEC_ENABLE", "");
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
