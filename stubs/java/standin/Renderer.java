package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sec.allshare.local.UpnpHost;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in of a DLNA renderer (DMR): AVTransport and RenderingControl that keep the state they are
 * sent (URI, metadata, transport state, position, volume, mute), the position running while it plays
 * and stopping at the end. Run: Renderer <ssdp host:port> [name].
 */
public class Renderer extends UpnpHost
{
	public volatile String uri = "", meta = "";
	String state = "NO_MEDIA_PRESENT";
	int volume = 50;
	boolean mute;
	long position, since;

	public Renderer(String udn, String name)
	{
		super(udn, name);
	}

	@Override
	protected String type()
	{
		return "urn:schemas-upnp-org:device:MediaRenderer:1";
	}

	@Override
	protected Map<String, String[]> services()
	{
		Map<String, String[]> s = new LinkedHashMap<String, String[]>();
		s.put("AVTransport", new String[] { "SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetTransportInfo", "GetPositionInfo" });
		s.put("RenderingControl", new String[] { "GetVolume", "SetVolume", "GetMute", "SetMute" });
		return s;
	}

	static String time(long s)
	{
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	static long seconds(String t)
	{
		long s = 0;
		for (String p : t.replaceFirst("\\..*", "").split(":"))
			s = s * 60 + Long.parseLong(p.trim());
		return s;
	}

	/** duration of the current item from its metadata, 0 if unknown */
	long duration()
	{
		String d = meta.replaceFirst("(?s).*duration=\"([0-9:.]+)\".*", "$1");
		return d.equals(meta) ? 0 : seconds(d);
	}

	/** Moves the position on while playing; stops at the end. */
	long position()
	{
		if (state.equals("PLAYING"))
		{
			long now = System.currentTimeMillis();
			position += (now - since) / 1000;
			since = now - (now - since) % 1000;
			if (duration() > 0 && position >= duration())
			{
				position = 0;
				state = "STOPPED";
			}
		}
		return position;
	}

	@Override
	protected synchronized Map<String, String> action(String service, String action, Map<String, String> in, HttpExchange ex) throws Fault
	{
		Map<String, String> out = new LinkedHashMap<String, String>();
		long pos = position();
		// Actions never read InstanceID, so every instance shares this one transport and volume
		// state, whereas UPnP AVTransport and RenderingControl address each action by InstanceID.
		switch (action)
		{
		case "SetAVTransportURI":
			uri = in.getOrDefault("CurrentURI", "");
			meta = in.getOrDefault("CurrentURIMetaData", "");
			state = "STOPPED";
			position = 0;
			break;
		// The Speed argument is ignored, so playback always runs at speed 1.
		case "Play":
			if (uri.isEmpty())
				throw new Fault(701, "Transition not available");
			state = "PLAYING";
			since = System.currentTimeMillis();
			break;
		case "Pause":
			if (!state.equals("PLAYING"))
				throw new Fault(701, "Transition not available");
			state = "PAUSED_PLAYBACK";
			break;
		case "Stop":
			state = uri.isEmpty() ? state : "STOPPED";
			position = 0;
			break;
		// Unit is ignored and Target is always read as a clock time, whereas UPnP Seek also takes
		// units such as TRACK_NR.
		case "Seek":
			try
			{
				position = seconds(in.getOrDefault("Target", ""));
				since = System.currentTimeMillis();
			}
			catch (NumberFormatException e)
			{
				throw new Fault(711, "Illegal seek target");
			}
			break;
		case "GetTransportInfo":
			out.put("CurrentTransportState", state);
			out.put("CurrentTransportStatus", "OK");
			out.put("CurrentSpeed", "1");
			break;
		case "GetPositionInfo":
			out.put("Track", uri.isEmpty() ? "0" : "1");
			out.put("TrackDuration", time(duration()));
			out.put("TrackMetaData", meta);
			out.put("TrackURI", uri);
			out.put("RelTime", time(pos));
			out.put("AbsTime", time(pos));
			out.put("RelCount", String.valueOf(pos));
			out.put("AbsCount", String.valueOf(pos));
			break;
		case "GetVolume":
			out.put("CurrentVolume", String.valueOf(volume));
			break;
		case "SetVolume":
			try
			{
				volume = Math.max(0, Math.min(100, Integer.parseInt(in.getOrDefault("DesiredVolume", "").trim())));
			}
			catch (NumberFormatException e)
			{
				throw new Fault(402, "Invalid Args");
			}
			break;
		case "GetMute":
			out.put("CurrentMute", mute ? "1" : "0");
			break;
		case "SetMute":
			String m = in.getOrDefault("DesiredMute", "").trim();
			mute = m.equals("1") || m.equalsIgnoreCase("true");
			break;
		}
		return out;
	}

	public static void main(String[] args) throws Exception
	{
		String name = args.length > 1 ? args[1] : "Renderer stand-in";
		Renderer r = new Renderer("uuid:" + UUID.nameUUIDFromBytes((name + args[0]).getBytes(StandardCharsets.UTF_8)), name);
		r.start("127.0.0.1", Integer.getInteger("port", 0), args[0]);
		System.out.println("Renderer " + r.udn() + " at " + r.base + "/description.xml, SSDP " + args[0]);
	}
}
