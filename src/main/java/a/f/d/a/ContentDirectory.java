/*
 * Runs ContentDirectory Browse and Search on a server and turns the answer into a BrowseResult.
 * Both methods build their argument pairs and hand them to run. run calls invoke, parses the
 * DIDL-Lite Result into one a.c.c per object, and reads the counts and UpdateID from the other out
 * arguments.
 */
package a.f.d.a;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import a.DeviceDescription;
import a.UpnpFault;
import a.f.BrowseResult;

/** ContentDirectory Browse and Search on a remote media server, with the DIDL-Lite result parsed. */
public class ContentDirectory
{
	private static final Logger log = LoggerFactory.getLogger(ContentDirectory.class);

	/** Search */
	public static BrowseResult search(a.e.UpnpDevice dev, String containerId, String criteria, String filter, int start, int count, String sort) throws UpnpFault
	{
		return run(dev, "Search", "ContainerID", containerId, "SearchCriteria", criteria, "Filter", filter, "StartingIndex", start,
				"RequestedCount", count, "SortCriteria", sort);
	}

	/** Browse */
	public static BrowseResult browse(a.e.UpnpDevice dev, String objectId, a.e.BrowseFlag flag, String filter, int start, int count, String sort) throws UpnpFault
	{
		// flag.value puts the spelled-out flag on the wire, e.g. BrowseFlag.b gives
		// BrowseDirectChildren.
		return run(dev, "Browse", "ObjectID", objectId, "BrowseFlag", flag.value, "Filter", filter, "StartingIndex", start, "RequestedCount",
				count, "SortCriteria", sort);
	}

	private static BrowseResult run(a.e.UpnpDevice dev, String action, Object... args) throws UpnpFault
	{
		Map<String, String> out;
		try
		{
			out = dev.invoke("ContentDirectory", action, args);
		}
		catch (IOException e)
		{
			// A failed exchange is logged and becomes an empty result whose UpdateID carries the
			// marker; a UPnP fault is not caught and reaches the caller.
			log.error(dev.name() + " " + action + ": " + e);
			return new BrowseResult(new ArrayList<a.c.c>(), 0, 0, "[SOAPException] Message send failed");
		}
		ArrayList<a.c.c> list = new ArrayList<a.c.c>();
		String didl = out.get("Result");
		if (didl != null && !didl.trim().isEmpty())
		{
			try
			{
				// Result holds DIDL-Lite as text, already unescaped by invoke's getTextContent, so
				// it is parsed again. Each element child of its root is one item or container, and
				// text between them is skipped.
				Element root = DeviceDescription.parse(new ByteArrayInputStream(didl.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						list.add(new a.c.c((Element) n));
			}
			catch (Exception e)
			{
				// Malformed DIDL-Lite is reported as UPnP fault 720.
				throw new UpnpFault(720, "Cannot parse the result: " + e.getMessage());
			}
		}
		return new BrowseResult(list, number(out.get("NumberReturned")), number(out.get("TotalMatches")), out.get("UpdateID") == null ? "" : out.get("UpdateID").trim());
	}

	private static int number(String s)
	{
		try
		{
			// A missing value throws on trim and, like non-numeric text, gives 0.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
