package pcloud.a.f;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a file of a storage provider through the storage gateway
 * (GET or HEAD <gateway>/storage/<provider>/<user>/files/<file id>?token=&type=), with its byte ranges.
 */
public class StorageStream
{
	private static final Logger log = LoggerFactory.getLogger(StorageStream.class);

	static String url(StorageRequest info, String type) throws Exception
	{
		return pcloud.a.c.a_2.n() + "/storage/" + enc(info.spName) + "/" + enc(info.userId)
				+ "/files/" + enc(info.fileId) + "?token=" + URLEncoder.encode(info.token == null ? "" : info.token, "UTF-8")
				+ (type == null ? "" : "&type=" + URLEncoder.encode(type, "UTF-8"));
	}

	/** A path segment: URL-encoded, a space as %20. */
	static String enc(String s) throws Exception
	{
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** Sends the file (only its headers for a HEAD request); "OK", or the gateway's status or "-80B360" when it fails. */
	public static String stream(HttpServletRequest request, HttpServletResponse response, String type, StorageRequest info)
	{
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(url(info, type)).openConnection();
			c.setRequestMethod("HEAD".equalsIgnoreCase(request.getMethod()) ? "HEAD" : "GET");
			if (request.getHeader("Range") != null)
				c.setRequestProperty("Range", request.getHeader("Range"));
			int status = c.getResponseCode();
			if (status != 200 && status != 206)
				return String.valueOf(status);
			response.setStatus(status);
			for (String h : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" })
				if (c.getHeaderField(h) != null)
					response.setHeader(h, c.getHeaderField(h));
			if (!"HEAD".equals(c.getRequestMethod()))
				try (InputStream in = c.getInputStream(); OutputStream out = response.getOutputStream())
				{
					IOUtils.copyLarge(in, out);
				}
			return "OK";
		}
		catch (Exception e)
		{
			return a.h.a_2.a("-80B360", e.getMessage(), e.getCause());
		}
		finally
		{
			if (c != null)
				c.disconnect();
		}
	}
}
