package pcloud.device.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;

import pcloud.Http;

/** Test helper: makes small media files, shares folders through /folders/set and waits for the library. */
public class Media
{
	public static final String API = "/api/pCloud/device";

	public static File dir(File parent, String name)
	{
		File d = new File(parent, name);
		d.mkdirs();
		return d;
	}

	/** Shares the folders: the first four are the video, music, photo and file save folders, the rest shared. */
	public static Http.Res share(File... folders) throws Exception
	{
		JSONObject save = new JSONObject().put("video", folders[0].getPath()).put("music", folders[1].getPath())
				.put("photo", folders[2].getPath()).put("file", folders[3].getPath());
		JSONArray shared = new JSONArray();
		for (int i = 4; i < folders.length; i++)
			shared.put(folders[i].getPath());
		return Http.call("POST", API + "/folders/set", new JSONObject().put("folders",
				new JSONObject().put("savefolders", save).put("sharedfolders", new JSONObject().put("folder", shared))).toString());
	}

	/** GETs the list until its totalCount is n and no scan runs. */
	public static JSONObject list(String path, int n) throws Exception
	{
		JSONObject json = null;
		for (int i = 0; i < 200; i++)
		{
			json = Http.call("GET", API + path, null).json();
			if (json.optInt("totalCount", -1) == n && !json.optBoolean("mediaScan"))
				return json;
			Thread.sleep(100);
		}
		throw new AssertionError(path + " did not reach " + n + ": " + json);
	}

	/** A JPEG of w x h with an EXIF orientation (0: none). */
	public static File jpeg(File dir, String name, int w, int h, int orientation) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] img = out.toByteArray();
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
				1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(img, 0, 2);
		if (orientation > 0)
			file.write(exif);
		file.write(img, 2, img.length - 2);
		File f = new File(dir, name);
		Files.write(f.toPath(), file.toByteArray());
		return f;
	}

	public static File file(File dir, String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	public static String joined(JSONArray list, String key)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
			s.append(i == 0 ? "" : ",").append(list.getJSONObject(i).get(key));
		return s.toString();
	}

	/** Calls the path with "Connection: close" and reads to the end: the Content-Length sent must be the bytes of the JSON body. */
	public static JSONObject closing(String method, String path, String body) throws Exception
	{
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		try (Socket s = new Socket("127.0.0.1", Http.port))
		{
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
					+ "Content-Type: application/json\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(b);
			String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			String head = all.substring(0, all.indexOf("\r\n\r\n")), rest = all.substring(head.length() + 4);
			Assert.assertTrue(head + "\n(body: " + rest.length() + " bytes)", head.matches("(?is).*\r\ncontent-length: *" + rest.length() + "\\b.*"));
			return new JSONObject(new String(rest.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}
}
