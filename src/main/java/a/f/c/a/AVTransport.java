/*
 * Wraps AVTransport control of a renderer: each method sends one action through the renderer's
 * invoke, with InstanceID first and the other arguments in the order written. A UPnP fault or I/O
 * failure reaches the caller unchanged, and the query methods return invoke's out map as it is.
 */
package a.f.c.a;

import java.io.IOException;
import java.util.Map;

import a.UpnpFault;

/** AVTransport:1 actions on a renderer. */
public class AVTransport
{
	/**
	 * Matched by invoke against the renderer's service types, such as
	 * urn:schemas-upnp-org:service:AVTransport:1.
	 */
	private static final String AVT = "AVTransport";

	/** Play */
	public static void play(a.d.RemoteRenderer renderer, int instance, int speed) throws UpnpFault, IOException
	{
		renderer.invoke(AVT, "Play", "InstanceID", instance, "Speed", speed);
	}

	/** SetAVTransportURI */
	public static void setTransportUri(a.d.RemoteRenderer renderer, int instance, String uri, String meta) throws UpnpFault, IOException
	{
		// invoke escapes each value, so the metadata can be passed as raw DIDL-Lite XML and the
		// URI with its ampersands as they are.
		renderer.invoke(AVT, "SetAVTransportURI", "InstanceID", instance, "CurrentURI", uri, "CurrentURIMetaData", meta);
	}

	/** Seek to a position "H:MM:SS" */
	public static void seek(a.d.RemoteRenderer renderer, int instance, String target) throws UpnpFault, IOException
	{
		// The target is a relative time such as "0:01:30", which a_2.upnpTime(90000) produces.
		renderer.invoke(AVT, "Seek", "InstanceID", instance, "Unit", "REL_TIME", "Target", target);
	}

	/** Stop */
	public static void stop(a.d.RemoteRenderer renderer, int instance) throws UpnpFault, IOException
	{
		renderer.invoke(AVT, "Stop", "InstanceID", instance);
	}

	/** Pause */
	public static void pause(a.d.RemoteRenderer renderer, int instance) throws UpnpFault, IOException
	{
		renderer.invoke(AVT, "Pause", "InstanceID", instance);
	}

	/** GetTransportInfo: CurrentTransportState, CurrentTransportStatus, CurrentSpeed */
	public static Map<String, String> transportInfo(a.d.RemoteRenderer renderer, int instance) throws UpnpFault, IOException
	{
		return renderer.invoke(AVT, "GetTransportInfo", "InstanceID", instance);
	}

	/** GetPositionInfo: TrackDuration, RelTime... */
	public static Map<String, String> positionInfo(a.d.RemoteRenderer renderer, int instance) throws UpnpFault, IOException
	{
		return renderer.invoke(AVT, "GetPositionInfo", "InstanceID", instance);
	}
}
