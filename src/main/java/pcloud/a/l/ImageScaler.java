package pcloud.a.l;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Scales an image to fit a box, turns it by a multiple of 90 degrees (positive: counter-clockwise) and writes it as JPEG,
 * or as PNG when the format is png and the source is PNG.
 */
public class ImageScaler
{
	public static void scale(InputStream src, OutputStream dst, int width, int height, String format, int rotation) throws IOException
	{
		src = new BufferedInputStream(src);
		src.mark(1);
		boolean png = "png".equalsIgnoreCase(format) && src.read() == 0x89;
		src.reset();
		BufferedImage in = ImageIO.read(src);
		if (in == null)
			throw new IOException("not an image");
		int turns = ((Math.round(-rotation / 90f) % 4) + 4) % 4;
		int w = in.getWidth(), h = in.getHeight();
		double scale = Math.min(1.0, Math.min((double) width / w, (double) height / h));
		if (turns % 2 == 1)
			scale = Math.min(1.0, Math.min((double) width / h, (double) height / w));
		int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
		int ow = turns % 2 == 1 ? sh : sw, oh = turns % 2 == 1 ? sw : sh;
		BufferedImage out = new BufferedImage(ow, oh, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform t = new AffineTransform();
		t.translate(ow / 2.0, oh / 2.0);
		t.quadrantRotate(turns);
		t.translate(-sw / 2.0, -sh / 2.0);
		t.scale(scale, scale);
		g.drawImage(in, t, null);
		g.dispose();
		ImageIO.write(out, png ? "png" : "jpeg", dst);
	}
}
