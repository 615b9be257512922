package a.c;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One DIDL-Lite object (item or container) of a Browse or Search result. */
public class c
{
	private final Element element;
	private final ArrayList<DidlRes> res = new ArrayList<DidlRes>();

	public c(Element object)
	{
		element = object;
		NodeList l = element.getElementsByTagName("res");
		for (int k = 0; k < l.getLength(); k++)
			res.add(new DidlRes((Element) l.item(k)));
	}

	private Element el(String tag)
	{
		NodeList l = element.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	private String text(String tag)
	{
		Element e = el(tag);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** protocolInfo of the first res */
	public static String a(c o)
	{
		return o.u().c();
	}

	public String a()
	{
		return element.getAttribute("id");
	}

	public String parentId()
	{
		return element.getAttribute("parentID");
	}

	public String d()
	{
		return text("dc:title");
	}

	/** album art URI and its dlna:profileID */
	public AttributedValue e()
	{
		Element e = el("upnp:albumArtURI");
		return e == null ? new AttributedValue(null, null) : new AttributedValue(e.getTextContent().trim(), e.getAttribute("dlna:profileID"));
	}

	public String f()
	{
		return text("dc:date");
	}

	public String g()
	{
		return text("upnp:album");
	}

	/** composer: upnp:author of role Composer */
	public String h()
	{
		NodeList l = element.getElementsByTagName("upnp:author");
		for (int k = 0; k < l.getLength(); k++)
			if ("Composer".equalsIgnoreCase(((Element) l.item(k)).getAttribute("role")))
				return l.item(k).getTextContent().trim();
		return "";
	}

	public String i()
	{
		return text("dc:date");
	}

	public String j()
	{
		return text("upnp:genre");
	}

	/** artist (upnp:artist, else dc:creator) and its role */
	public AttributedValue k()
	{
		Element e = el("upnp:artist");
		if (e == null)
			e = el("dc:creator");
		return e == null ? new AttributedValue(null, null) : new AttributedValue(e.getTextContent().trim(), e.getAttribute("role"));
	}

	/** the bookmark in seconds (sec:dcmInfo "BM=n"), 0 if none */
	public int l()
	{
		for (String p : text("sec:dcmInfo").split(","))
			if (p.trim().startsWith("BM="))
				try
				{
					return Integer.parseInt(p.trim().substring(3));
				}
				catch (NumberFormatException e)
				{
				}
		return 0;
	}

	public DidlObjectKind kind()
	{
		return element.getTagName().equals("container") ? DidlObjectKind.a : DidlObjectKind.b;
	}

	/** duration of the first res in whole seconds ("H:MM:SS.fff") */
	public long o()
	{
		long s = 0;
		try
		{
			for (String p : u().attribute("duration").replaceFirst("\\..*", "").split(":"))
				if (!p.isEmpty())
					s = s * 60 + Long.parseLong(p.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		return s;
	}

	/** childCount of a container */
	public int p()
	{
		try
		{
			return Integer.parseInt(element.getAttribute("childCount"));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public ArrayList<DidlRes> resources()
	{
		return res;
	}

	/** SMI caption URL */
	public String r()
	{
		return text("sec:CaptionInfo");
	}

	/** caption URL of another type */
	public String s()
	{
		return text("sec:CaptionInfoEx");
	}

	/** type of that caption */
	public String t()
	{
		Element e = el("sec:CaptionInfoEx");
		return e == null ? "" : e.getAttribute("sec:type");
	}

	/** the first res, empty when there is none */
	public DidlRes u()
	{
		return res.isEmpty() ? new DidlRes(null) : res.get(0);
	}

	/** the thumbnail res (JPEG_TN), or null */
	public DidlRes v()
	{
		for (DidlRes r : res)
			if (r.c().contains("JPEG_TN"))
				return r;
		return null;
	}
}
