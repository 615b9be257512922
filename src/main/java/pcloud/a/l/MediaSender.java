/*
 * Serves library items and local files over HTTP, for both GET and HEAD requests. Library ids are
 * looked up in the library of the account that the request maps to. A contents/file/ link names
 * either such an item or a local path written in Base64. Every full or ranged send goes through
 * send, which first calls head, which calls headers, so both methods carry the same headers; range
 * handling then overwrites the status and length that head set. A resized photo is built whole in
 * memory before any header is written.
 */
package pcloud.a.l;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import pcloud.a.b.o;

/**
 * Sends library items and local files over HTTP: byte ranges (206), HEAD answers, the DLNA headers,
 * and photos resized or turned on request.
 */
public class MediaSender
{
	static o item(String id, HttpServletRequest request)
	{
		// Any entry of another type is treated as missing, the same as an unknown id.
		Object item = pcloud.c.b_2.a(pcloud.a.c.a_2.a(request)).e(id);
		return item instanceof o ? (o) item : null;
	}

	/** Sends library item id; a photo with resize "WxH" is sent resized, turned by -orientation when rotation is ON. */
	public static void sendItem(String id, String resize, String rotation, double orientation, HttpServletRequest request,
			HttpServletResponse response, boolean localAllShare) throws Exception
	{
		// A missing item and an entry whose path is no longer a regular file both answer 404.
		o item = item(id, request);
		if (item == null || !new File(item.r()).isFile())
		{
			response.sendError(404);
			return;
		}
		String mime = item.u();
		if (mime.startsWith("image/") && resize != null && resize.matches("\\d+x\\d+"))
		{
			// The regex has already ensured two digit runs, so wh has exactly two parts; each side
			// is capped at 3000 before scaling.
			String[] wh = resize.split("x");
			int deg = "ON".equalsIgnoreCase(rotation) ? -(int) orientation : 0;
			// The scaled image is buffered so that its exact size can be sent as Content-Length.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = new FileInputStream(item.r()))
			{
				// As an example, resize "4000x200" becomes a 3000 by 200 box.
				ImageScaler.scale(in, out, Math.min(3000, Integer.parseInt(wh[0])), Math.min(3000, Integer.parseInt(wh[1])), a.h.a_2.r(mime), deg);
			}
			headers(item.r(), mime, request, response, localAllShare);
			response.setContentType("png".equals(a.h.a_2.r(mime)) ? "image/png" : "image/jpeg");
			response.setContentLength(out.size());
			response.getOutputStream().write(out.toByteArray());
			return;
		}
		// A photo without a valid resize and every other media type are sent as the stored file,
		// with Range support.
		send(new File(item.r()), mime, request, response, localAllShare);
	}

	/** Sends the local file. */
	public static void sendFile(String filePath, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		File file = new File(filePath);
		if (!file.isFile())
		{
			response.sendError(404);
			return;
		}
		send(file, o.mimeOf(file.getName()), request, response, true);
	}

	/** The file that a contents/file/ link names: item id, "kind:id" (media/fileInfo), or the Base64 path of a local file. */
	static File file(String id, HttpServletRequest request)
	{
		// Only the text after the first colon is looked up, so "kind:id" finds the item. With no
		// colon, indexOf gives -1 and the whole id is used.
		o item = item(id.substring(id.indexOf(':') + 1), request);
		// When no item matches, the whole id, kind prefix included, is decoded as a Base64 path.
		return item != null ? new File(item.r()) : new File(new String(Base64.decodeBase64(id), StandardCharsets.UTF_8));
	}

	/** Sends the whole file that a contents/file/ link names as a download. */
	public static void download(String id, HttpServletResponse response) throws Exception
	{
		File file = file(id, null);
		if (!file.isFile())
		{
			response.sendError(404);
			return;
		}
		response.setContentType(o.mimeOf(file.getName()).isEmpty() ? "application/octet-stream" : o.mimeOf(file.getName()));
		// URLEncoder writes spaces as "+", so they are changed to %20 for the RFC 5987 filename*;
		// for example, "my clip.mp4" becomes "my%20clip.mp4".
		response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
				+ java.net.URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
		response.setHeader("Content-Length", String.valueOf(file.length()));
		try (InputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream())
		{
			IOUtils.copyLarge(in, out);
		}
	}

	/** HEAD of library item id. */
	@lombok.SneakyThrows
	public static void headItem(String id, HttpServletRequest request, HttpServletResponse response)
	{
		o item = item(id, request);
		if (item == null || !new File(item.r()).isFile())
			response.sendError(404);
		else
			head(new File(item.r()), item.u(), request, response, true);
	}

	/** HEAD of the local file whose path is given in Base64. */
	@lombok.SneakyThrows
	public static void headFile(String b64Path, HttpServletRequest request, HttpServletResponse response)
	{
		File file = new File(new String(Base64.decodeBase64(b64Path), StandardCharsets.UTF_8));
		if (!file.isFile())
			response.sendError(404);
		else
			head(file, o.mimeOf(file.getName()), request, response, true);
	}

	/** HEAD of the file that a contents/file/ link names. */
	@lombok.SneakyThrows
	public static void headLinked(String id, HttpServletRequest request, HttpServletResponse response)
	{
		File file = file(id, request);
		if (!file.isFile())
			response.sendError(404);
		else
			head(file, o.mimeOf(file.getName()), request, response, true);
	}

	static void headers(String path, String mime, HttpServletRequest request, HttpServletResponse response, boolean dlna)
	{
		// When dlna is false, the DLNA headers are added only if the client asks for them.
		if (!dlna && request.getHeader("getcontentfeatures.dlna.org") == null)
			return;
		response.setHeader("contentFeatures.dlna.org", o.b(mime));
		response.setHeader("transferMode.dlna.org", mime.startsWith("image/") ? "Interactive" : "Streaming");
		if (mime.startsWith("video/") && request.getHeader("getCaptionInfo.sec") != null)
		{
			// The base keeps the trailing dot, so "/v/a.mkv" gives "/v/a." and then "/v/a.srt".
			String base = path.substring(0, path.lastIndexOf('.') + 1);
			for (String ext : new String[] { "smi", "srt", "sub" })
				if (new File(base + ext).isFile())
				{
					// The first of smi, srt or sub that exists is announced. Its URL is this
					// server's base (the request URL cut at /contents/) plus the caption route.
					response.setHeader("CaptionInfo.sec", request.getRequestURL().toString().replaceFirst("/contents/.*$", "")
							+ "/contents/video/caption/" + o.id(path) + "." + ext);
					break;
				}
		}
	}

	static void head(File file, String mime, HttpServletRequest request, HttpServletResponse response, boolean dlna)
	{
		headers(file.getPath(), mime, request, response, dlna);
		response.setContentType(mime.isEmpty() ? "application/octet-stream" : mime);
		response.setHeader("Accept-Ranges", "bytes");
		response.setHeader("Content-Length", String.valueOf(file.length()));
		// Status 200 and the full length are defaults; send replaces them for a range or an error.
		response.setStatus(200);
	}

	/** Sends the file, or the byte range the request asks for. */
	static void send(File file, String mime, HttpServletRequest request, HttpServletResponse response, boolean dlna) throws Exception
	{
		long length = file.length(), start = 0, end = length - 1;
		String range = request.getHeader("Range");
		head(file, mime, request, response, dlna);
		if (range != null && range.startsWith("bytes="))
		{
			// Only the first range of a list is served. The -1 limit keeps an empty end, so
			// "bytes=200-" gives ["200", ""].
			String[] se = range.substring(6).split(",")[0].trim().split("-", -1);
			try
			{
				// A suffix range such as "bytes=-300" on a 1000-byte file gives 700-999. A suffix
				// larger than the file starts at 0.
				if (se[0].isEmpty())
					start = Math.max(0, length - Long.parseLong(se[1]));
				else
				{
					start = Long.parseLong(se[0]);
					if (!se[1].isEmpty())
						end = Math.min(end, Long.parseLong(se[1]));
				}
			}
			catch (NumberFormatException e)
			{
				// A malformed number forces the 416 branch below.
				start = length;
			}
			// An empty file has end -1, so any range request on it is answered with 416.
			if (start >= length || start > end)
			{
				response.setHeader("Content-Range", "bytes */" + length);
				response.setHeader("Content-Length", "0");
				response.setStatus(416);
				return;
			}
			response.setStatus(206);
			response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
			response.setHeader("Content-Length", String.valueOf(end - start + 1));
		}
		// A HEAD request stops here, after the range headers and before the body.
		if ("HEAD".equalsIgnoreCase(request.getMethod()))
			return;
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = response.getOutputStream())
		{
			in.seek(start);
			byte[] buf = new byte[65536];
			long left = end - start + 1;
			int n;
			// Each read is limited to the bytes still owed, so the loop stops at the range end or
			// at end of file, whichever comes first.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0)
			{
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
