package a;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A UPnP device found on the network, as its description tells it: UDN, name, address, icons, services. */
public class DeviceDescription
{
	protected final URL base;
	protected final String udn, name;
	protected final InetAddress ip;
	protected final ArrayList<Icon> icons = new ArrayList<Icon>();
	/** serviceType, controlURL, SCPDURL of each service */
	protected final ArrayList<String[]> services = new ArrayList<String[]>();
	/** the URL of the description */
	public String location;

	/** base: the URLBase or the LOCATION of the description; device: its device element. */
	public DeviceDescription(URL base, Element device) throws Exception
	{
		this.base = base;
		udn = childText(device, "UDN");
		name = childText(device, "friendlyName");
		ip = InetAddress.getByName(base.getHost());
		Element list = child(device, "iconList");
		for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && !childText((Element) n, "url").isEmpty())
				icons.add(new Icon(new URL(base, childText((Element) n, "url")).toString()));
		list = child(device, "serviceList");
		for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
			{
				Element s = (Element) n;
				services.add(new String[] { childText(s, "serviceType"), new URL(base, childText(s, "controlURL")).toString(),
						new URL(base, childText(s, "SCPDURL")).toString() });
			}
	}

	/** UDN ("uuid:...") */
	public String udn()
	{
		return udn;
	}

	/** friendly name */
	public String name()
	{
		return name;
	}

	/** address of the device */
	public InetAddress address()
	{
		return ip;
	}

	/** icons */
	public ArrayList<Icon> icons()
	{
		return icons;
	}

	/** Parses XML (namespace prefixes kept in the tag names). */
	public static Document parse(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/** The first child element named tag, or null. */
	public static Element child(Element parent, String tag)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		return null;
	}

	/** The trimmed text of the first child element named tag, or "". */
	public static String childText(Element parent, String tag)
	{
		Element e = child(parent, tag);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** The text of the first element named tag anywhere below, or null. */
	public static String findText(Element parent, String tag)
	{
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}
}
