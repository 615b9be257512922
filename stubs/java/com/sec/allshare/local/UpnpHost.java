package com.sec.allshare.local;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The UPnP device host of the stand-ins (media server, renderer): answers SSDP M-SEARCH on an
 * address (unicast on loopback here, the multicast group only when pointed at it), serves its
 * description and SCPDs over HTTP and runs the SOAP actions of its services.
 */
public abstract class UpnpHost
{
	/** A UPnP fault (errorCode, errorDescription). */
	public static class Fault extends Exception
	{
		final int code;

		public Fault(int code, String description)
		{
			super(description);
			this.code = code;
		}
	}

	protected String udn, name;
	protected HttpServer http;
	protected DatagramSocket ssdp;
	protected String base;

	protected UpnpHost(String udn, String name)
	{
		this.udn = udn;
		this.name = name;
	}

	/** the device type, e.g. "urn:schemas-upnp-org:device:MediaServer:1" */
	protected abstract String type();

	/** the services: name and the actions it declares */
	protected abstract Map<String, String[]> services();

	/** Runs one action; the out arguments in order. */
	protected abstract Map<String, String> action(String service, String action, Map<String, String> in, HttpExchange ex) throws Fault;

	/** Serves a request that is not UPnP (media files); false when there is no such path. */
	protected boolean serve(HttpExchange ex) throws IOException
	{
		return false;
	}

	/** Starts HTTP on host (port 0 = any free one) and the SSDP answers at ssdpAddress ("host:port", "" for none). */
	public void start(String host, int port, String ssdpAddress) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 16);
		http.createContext("/", ex -> {
			try
			{
				handle(ex);
			}
			catch (Exception e)
			{
				ex.sendResponseHeaders(500, -1);
			}
			finally
			{
				ex.close();
			}
		});
		http.start();
		base = "http://" + host + ":" + http.getAddress().getPort();
		if (ssdpAddress == null || ssdpAddress.isEmpty())
			return;
		String[] hp = ssdpAddress.split(":");
		InetAddress group = InetAddress.getByName(hp[0]);
		if (group.isMulticastAddress())
		{
			MulticastSocket m = new MulticastSocket(Integer.parseInt(hp[1]));
			m.joinGroup(group);
			ssdp = m;
		}
		else
			ssdp = new DatagramSocket(new InetSocketAddress(group, Integer.parseInt(hp[1])));
		Thread t = new Thread(this::answer, "SSDP " + name);
		t.setDaemon(true);
		t.start();
	}

	public void stop()
	{
		if (ssdp != null)
			ssdp.close();
		if (http != null)
			http.stop(0);
		ssdp = null;
		http = null;
	}

	public String udn()
	{
		return udn;
	}

	/** http://host:port of the running server */
	public String base()
	{
		return base;
	}

	private void answer()
	{
		DatagramSocket s = ssdp;
		byte[] buf = new byte[2048];
		while (!s.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (!m.startsWith("M-SEARCH"))
					continue;
				String st = m.replaceFirst("(?is).*\\nST:\\s*([^\\r\\n]*).*", "$1").trim();
				boolean match = st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(udn) || st.equals(type());
				for (String service : services().keySet())
					match |= st.equals("urn:schemas-upnp-org:service:" + service + ":1");
				if (!match)
					continue;
				byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + base + "/description.xml\r\nSERVER: Java UPnP/1.0 standin/1.0\r\nST: "
						+ st + "\r\nUSN: " + udn + (st.equals(udn) ? "" : "::" + st) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			}
			catch (IOException e)
			{
			}
		}
	}

	protected void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		if (path.equals("/description.xml"))
		{
			StringBuilder d = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>")
					.append(type()).append("</deviceType><friendlyName>").append(esc(name)).append("</friendlyName><manufacturer>stand-in</manufacturer><modelName>")
					.append(getClass().getSimpleName()).append("</modelName><UDN>").append(udn).append("</UDN><serviceList>");
			for (String s : services().keySet())
				d.append("<service><serviceType>urn:schemas-upnp-org:service:").append(s).append(":1</serviceType><serviceId>urn:upnp-org:serviceId:").append(s)
						.append("</serviceId><SCPDURL>/scpd/").append(s).append("</SCPDURL><controlURL>/control/").append(s).append("</controlURL><eventSubURL>/event/")
						.append(s).append("</eventSubURL></service>");
			reply(ex, 200, "text/xml", d.append("</serviceList></device></root>").toString());
		}
		else if (path.startsWith("/scpd/") && services().containsKey(path.substring(6)))
		{
			StringBuilder d = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
			for (String a : services().get(path.substring(6)))
				d.append("<action><name>").append(a).append("</name></action>");
			reply(ex, 200, "text/xml", d.append("</actionList></scpd>").toString());
		}
		else if (path.startsWith("/control/") && ex.getRequestMethod().equals("POST"))
			control(ex, path.substring(9));
		else if (!serve(ex))
			ex.sendResponseHeaders(404, -1);
	}

	private void control(HttpExchange ex, String service) throws Exception
	{
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		Element call = null;
		NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
				.getElementsByTagName("*");
		for (int k = 0; k < l.getLength() && call == null; k++)
			if (((Element) l.item(k)).getTagName().replaceFirst(".*:", "").equals("Body"))
				for (Node n = l.item(k).getFirstChild(); n != null && call == null; n = n.getNextSibling())
					if (n instanceof Element)
						call = (Element) n;
		String action = call == null ? "" : call.getTagName().replaceFirst(".*:", "");
		Map<String, String> in = new LinkedHashMap<String, String>();
		for (Node n = call == null ? null : call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				in.put(((Element) n).getTagName().replaceFirst(".*:", ""), n.getTextContent());
		StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		try
		{
			if (!services().containsKey(service) || !java.util.Arrays.asList(services().get(service)).contains(action))
				throw new Fault(401, "Invalid Action");
			Map<String, String> out = action(service, action, in, ex);
			r.append("<u:").append(action).append("Response xmlns:u=\"").append(type).append("\">");
			for (Map.Entry<String, String> o : out.entrySet())
				r.append('<').append(o.getKey()).append('>').append(esc(o.getValue())).append("</").append(o.getKey()).append('>');
			reply(ex, 200, "text/xml; charset=\"utf-8\"", r.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString());
		}
		catch (Fault f)
		{
			reply(ex, 500, "text/xml; charset=\"utf-8\"", r.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>")
					.append("<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>").append(f.code).append("</errorCode><errorDescription>")
					.append(esc(f.getMessage())).append("</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>").toString());
		}
	}

	protected static void reply(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}

	protected static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
