package a.c;

import org.w3c.dom.Element;

/** A DIDL-Lite res: URL, protocolInfo, size, resolution. An empty one stands for a missing res. */
public class DidlRes
{
	final Element element;

	public DidlRes(Element res)
	{
		element = res;
	}

	String attribute(String attribute)
	{
		return element == null ? "" : element.getAttribute(attribute);
	}

	/** size, "" when absent */
	public String a()
	{
		return attribute("size");
	}

	/** protocolInfo */
	public String c()
	{
		return attribute("protocolInfo");
	}

	/** URL */
	public String d()
	{
		return element == null ? "" : element.getTextContent().trim();
	}

	/** MIME type (third field of protocolInfo) */
	public String f()
	{
		String[] p = c().split(":");
		return p.length > 2 ? p[2] : "";
	}

	/** resolution "WxH" */
	public String g()
	{
		return attribute("resolution");
	}
}
