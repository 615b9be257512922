/*
 * Runs SOAP actions on the services of a described device and returns their out arguments. It also
 * caches, per device, which actions each SCPD declares and the ContentDirectory capability
 * answers. Every method starts from findService's row [serviceType, controlURL, SCPDURL]: invoke
 * posts to the control URL, declares reads the SCPD URL, and capability and canSort go through
 * invoke.
 */
package a.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import a.DeviceDescription;
import a.UpnpFault;

/** A UPnP device with services: SOAP actions on them, the actions their SCPDs declare, the sort capabilities. */
public class UpnpDevice extends DeviceDescription
{
	/**
	 * Service name, as callers pass it, to the action names its SCPD lists.
	 */
	private final Map<String, Set<String>> scpd = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Capability action to its answer, with "" stored when the answer lacked the value.
	 */
	private final Map<String, String> caps = new ConcurrentHashMap<String, String>();

	public UpnpDevice(URL base, Element device) throws Exception
	{
		super(base, device);
	}

	/** The service whose type names it ("ContentDirectory"), or null. */
	protected String[] findService(String service)
	{
		// The colon on each side makes the name match as a whole: "AVTransport" matches
		// urn:schemas-upnp-org:service:AVTransport:1, and the first match in description order
		// wins.
		for (String[] s : services)
			if (s[0].contains(":service:" + service + ":"))
				return s;
		return null;
	}

	/**
	 * Runs a SOAP action of a service (args: name, value, ...) and gives its out arguments. A UPnP
	 * fault throws q; a failed exchange throws IOException.
	 */
	public Map<String, String> invoke(String service, String action, Object... args) throws UpnpFault, IOException
	{
		String[] s = findService(service);
		if (s == null)
			throw new UpnpFault(401, "No " + service + " service");
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:").append(action).append(" xmlns:u=\"").append(s[0]).append("\">");
		// Pairs are written in the order given; an unpaired trailing name is dropped and a null
		// value becomes the text null.
		for (int k = 0; k + 1 < args.length; k += 2)
			body.append('<').append(args[k]).append('>').append(esc(String.valueOf(args[k + 1]))).append("</").append(args[k]).append('>');
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		HttpURLConnection c = (HttpURLConnection) new URL(s[1]).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		c.setRequestProperty("SOAPACTION", "\"" + s[0] + "#" + action + "\"");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		Element root;
		// Bodies of 4xx and 5xx answers come from the error stream, which may be null.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			if (in == null)
				throw new IOException("HTTP " + status);
			root = parse(in).getDocumentElement();
		}
		catch (IOException e)
		{
			// I/O errors pass through as they are, while parser errors below are wrapped as
			// IOException.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		// Any status but 200 is a failure: with an errorCode in the body, e.g. 701, it becomes
		// UpnpFault(701, errorDescription), otherwise an IOException naming the status.
		if (status != 200)
		{
			String code = findText(root, "errorCode");
			if (code == null)
				throw new IOException("HTTP " + status);
			throw new UpnpFault(Integer.parseInt(code), String.valueOf(findText(root, "errorDescription")));
		}
		Map<String, String> out = new LinkedHashMap<String, String>();
		// Prefixes are stripped so that Body is found under any namespace prefix. The children of
		// its response element become the out map, keyed by local name with untrimmed text, and a
		// repeated name keeps its last text; without Body the map is empty.
		NodeList l = root.getElementsByTagName("*");
		for (int k = 0; k < l.getLength(); k++)
			if (((Element) l.item(k)).getTagName().replaceFirst(".*:", "").equals("Body"))
			{
				for (Node n = l.item(k).getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling())
							if (m instanceof Element)
								out.put(((Element) m).getTagName().replaceFirst(".*:", ""), m.getTextContent());
				break;
			}
		return out;
	}

	/** Whether the SCPD of the service declares the action (read once). */
	public boolean declares(String service, String action)
	{
		Set<String> names = scpd.get(service);
		if (names == null)
		{
			String[] s = findService(service);
			if (s == null)
				return false;
			// A failed fetch or parse returns false without caching, so the next call retries;
			// concurrent first calls may each fetch the SCPD.
			try (InputStream in = new URL(s[2]).openStream())
			{
				names = new HashSet<String>();
				NodeList l = parse(in).getElementsByTagName("action");
				for (int k = 0; k < l.getLength(); k++)
					names.add(childText((Element) l.item(k), "name"));
				scpd.put(service, names);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return names.contains(action);
	}

	/** A capability of the ContentDirectory (GetSortCapabilities/SortCaps...), asked once; "" when it can't be had. */
	protected String capability(String action, String out)
	{
		String v = caps.get(action);
		if (v == null)
		{
			try
			{
				// Only answers are cached; a failure gives "" and the action is asked again on the
				// next call.
				v = invoke("ContentDirectory", action).get(out);
				caps.put(action, v == null ? "" : v);
			}
			catch (Exception e)
			{
				return "";
			}
		}
		return v == null ? "" : v;
	}

	/** Whether the sort capabilities cover every key of a sort criteria ("+dc:title,-dc:date"). */
	public boolean canSort(String sort)
	{
		if (sort == null || sort.isEmpty())
			return true;
		// Commas at both ends match each key as a whole entry: caps "dc:title, dc:date" become
		// ",dc:title,dc:date,", and "+dc:title,-upnp:album" fails on upnp:album. Caps that cannot
		// be had are "", so every key fails.
		String c = "," + capability("GetSortCapabilities", "SortCaps").replace(" ", "") + ",";
		if (c.equals(",*,"))
			return true;
		for (String key : sort.split(","))
			if (!c.contains("," + key.trim().replaceFirst("^[+-]", "") + ","))
				return false;
		return true;
	}

	public static String esc(String s)
	{
		// The ampersand is replaced first so that the entities added after it are not escaped
		// twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
