/*
 * Shrinks pictures with ImageIO and AWT. Both public entry points decode the stream, choose a
 * source rectangle and a target size, and pass them to write(), which draws that rectangle into a
 * new image and encodes it. Neither entry point enlarges, so a picture already within size keeps
 * its dimensions. write() encodes JPEG at the given quality when flag is set or ext is jpg/jpeg,
 * and otherwise uses the ImageIO writer for ext. A null result means the input could not be read
 * as an image, or no writer accepted the format.
 */
package com.yy.ent.clients.dfs.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 图片压缩：不放大图片，输入不是图片时返回null
 */
public class CompressImage {

	/**
	 * 等比例压缩：宽和高都不超过size
	 * @param ext 输出格式，jpg/jpeg按quality压缩
	 * @param flag 是否转为RGB的jpg
	 */
	public static byte[] compress(InputStream in, String ext, int size, float quality, boolean flag)
			throws IOException {
		BufferedImage src = ImageIO.read(in);
		if (src == null)
			return null;
		int w = src.getWidth(), h = src.getHeight();
		// The longest side is capped at size. For 1200x600 with size 800, scale is 0.667 and the
		// result is 800x400. For 100x50 with size 800, min keeps scale at 1.0, so the picture is
		// not enlarged.
		double scale = Math.min(1.0, (double) size / Math.max(w, h));
		// Keeps a very thin side from rounding to 0, which BufferedImage rejects. For example,
		// 1000x1 at size 100 would round to 100x0 and becomes 100x1.
		int tw = Math.max(1, (int) Math.round(w * scale));
		int th = Math.max(1, (int) Math.round(h * scale));
		return write(src, 0, 0, w, h, tw, th, ext, quality, flag);
	}

	/**
	 * 正方形压缩：取图片中间的正方形，压缩为size x size
	 */
	public static byte[] compressGeometric(InputStream in, String ext, int size, float quality,
			boolean flag) throws IOException {
		BufferedImage src = ImageIO.read(in);
		if (src == null)
			return null;
		int w = src.getWidth(), h = src.getHeight();
		int side = Math.min(w, h);
		int target = Math.min(size, side);
		// Crops the centred square. For 300x150, side is 150 and the crop starts at x 75, y 0.
		// With size 50 the output is 50x50, and a size above 150 stays at 150.
		return write(src, (w - side) / 2, (h - side) / 2, side, side, target, target, ext, quality, flag);
	}

	private static byte[] write(BufferedImage src, int x, int y, int w, int h, int tw, int th,
			String ext, float quality, boolean flag) throws IOException {
		boolean jpeg = flag || "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext);
		// JPEG has no alpha channel, so JPEG output and sources without alpha get an RGB canvas.
		int type = jpeg || !src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_RGB
				: BufferedImage.TYPE_INT_ARGB;
		BufferedImage dest = new BufferedImage(tw, th, type);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The white background fills transparent source pixels, so they do not end up black in RGB
		// output.
		g.drawImage(src, 0, 0, tw, th, x, y, x + w, y + h, java.awt.Color.WHITE, null);
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!jpeg)
			return ImageIO.write(dest, ext, out) ? out.toByteArray() : null;
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// Explicit mode is needed before setCompressionQuality takes effect; otherwise the
			// call is refused.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(dest, null, null), param);
		} finally {
			writer.dispose();
			ios.close();
		}
		// Bytes are read only after ios is closed, because closing flushes what the stream has
		// cached into out.
		return out.toByteArray();
	}
}
