package com.yy.ent.clients.dfs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.FastDfsStub;

/**
 * Starts the FastDFS stand-in once for all tests: storage ports for group1, group2 and group3, and
 * the HTTP host that the JVM's proxy settings point the static host at.
 */
public class StubServers {
	/**
	 * Every port is taken from the system with port 0, so runs do not clash.
	 */
	public static final int TRACKER, GROUP1, GROUP2, GROUP3, DEAD;

	static {
		try {
			FastDfsStub stub = new FastDfsStub(Files.createTempDirectory("fdfs-store").toFile());
			TRACKER = stub.startTracker(0);
			GROUP1 = stub.startStorage(0, "group1");
			GROUP2 = stub.startStorage(0, "group2");
			GROUP3 = stub.startStorage(0, "group3");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stub.startHttp(0)));
			// DEAD is a port that was free and then closed at once, so connects to it are refused
			// unless something else takes it meanwhile.
			ServerSocket unused = new ServerSocket(0);
			DEAD = unused.getLocalPort();
			unused.close();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Writes a conf for the stand-in with the given lines and returns its path. */
	public static String conf(String... lines) throws IOException {
		StringBuilder text = new StringBuilder("default_impl_class = com.yy.ent.clients.dfs.ha.FastDfsProxyHalbService\n"
				+ "connect_timeout = 2\nnetwork_timeout = 30\ncharset = UTF-8\ntracker_server = 127.0.0.1:" + TRACKER + "\n");
		for (String line : lines)
			text.append(line).append('\n');
		File file = File.createTempFile("fdfs_client", ".conf");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	public static byte[] picture(int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			image.setRGB(x, x * height / width, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** width x height of a stored picture */
	public static String size(byte[] picture) throws IOException {
		// ImageIO.read gives null for bytes that are not a picture, so this throws
		// NullPointerException then.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		return image.getWidth() + "x" + image.getHeight();
	}
}
