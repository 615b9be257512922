package a.c;

import org.w3c.dom.Element;

/** A DIDL-Lite res: URL, protocolInfo, size, resolution. An empty one stands for a missing res. */
public class f
{
	final Element x;

	public f(Element res)
	{
		x = res;
	}

	String h(String attribute)
	{
		return x == null ? "" : x.getAttribute(attribute);
	}

	/** size, "" when absent */
	public String a()
	{
		return h("size");
	}

	/** protocolInfo */
	public String c()
	{
		return h("protocolInfo");
	}

	/** URL */
	public String d()
	{
		return x == null ? "" : x.getTextContent().trim();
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
		return h("resolution");
	}
}
