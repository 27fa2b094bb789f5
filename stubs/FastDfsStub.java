/*
 * Stand-in for the FastDFS tracker and storage servers and for the static HTTP host that files are
 * downloaded from; it is no part of the library. It keeps the files for real in a folder:
 *  - tracker port: accepts and holds connections until the client closes them (the client opens one
 *    per call and sends nothing);
 *  - storage ports, each under its own group name: upload file (cmd 11), upload slave file (cmd 21)
 *    and delete file (cmd 12, of its own group only) of the FastDFS storage protocol;
 *  - HTTP port: GET /<group>/<remote name>, also as a proxy request with a full URL, so that the
 *    JVM's http.proxyHost/http.proxyPort can point the static host at it.
 * Start: java stubs/FastDfsStub.java <folder> <trackerPort> <httpPort> <port>:<group> [...]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class FastDfsStub {
	private static final byte CMD_UPLOAD = 11, CMD_DELETE = 12, CMD_UPLOAD_SLAVE = 21, CMD_RESP = 100;
	private static final byte ENOENT = 2, EINVAL = 22;

	private final File folder;
	private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

	public FastDfsStub(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		FastDfsStub stub = new FastDfsStub(new File(args[0]));
		stub.startTracker(Integer.parseInt(args[1]));
		stub.startHttp(Integer.parseInt(args[2]));
		for (int i = 3; i < args.length; i++) {
			String[] parts = args[i].split(":");
			stub.startStorage(Integer.parseInt(parts[0]), parts[1]);
		}
		System.out.println("FastDFS stand-in serving " + stub.folder + ": " + String.join(" ", args));
		Thread.currentThread().join();
	}

	/** Starts the tracker on port (0 for any free one) and returns the port. */
	public synchronized int startTracker(int port) throws IOException {
		ServerSocket server = listen(port);
		loop(() -> {
			Socket socket = server.accept();
			daemon(() -> hold(socket));
		});
		return server.getLocalPort();
	}

	/** Starts a storage server of group on port (0 for any free one) and returns the port. */
	public synchronized int startStorage(int port, String group) throws IOException {
		ServerSocket server = listen(port);
		loop(() -> {
			Socket socket = server.accept();
			daemon(() -> serve(socket, group));
		});
		return server.getLocalPort();
	}

	/** Starts the HTTP host on port (0 for any free one) and returns the port. */
	public synchronized int startHttp(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		return http.getAddress().getPort();
	}

	private interface Accept {
		void run() throws IOException;
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	private void loop(Accept accept) {
		daemon(() -> {
			try {
				while (true)
					accept.run();
			} catch (IOException failed) {
				// accepting failed: this port stops serving
			}
		});
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void hold(Socket socket) {
		try (Socket s = socket) {
			// A real FastDFS tracker answers query commands; this one never replies and only drops
			// what arrives.
			while (s.getInputStream().read() != -1) {
			}
		} catch (IOException closed) {
		}
	}

	/** Answers the commands on one storage connection until the client closes it. */
	private void serve(Socket socket, String group) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] header = new byte[10];
				try {
					in.readFully(header);
				} catch (EOFException end) {
					return;
				}
				byte[] body = new byte[(int) ByteBuffer.wrap(header).getLong()];
				in.readFully(body);
				byte status = 0;
				byte[] reply = new byte[0];
				ByteBuffer buf = ByteBuffer.wrap(body);
				if (header[8] == CMD_UPLOAD) {
					// Unlike a real storage server, the stub ignores the declared file size and
					// stores everything after the extension.
					buf.position(9);
					String ext = text(buf, 6);
					// Names are a hex counter here, not the encoded names a real storage server
					// gives.
					reply = store(group, "M00/00/00/" + Long.toHexString(sequence.incrementAndGet()), ext, buf);
				} else if (header[8] == CMD_UPLOAD_SLAVE) {
					int masterLength = (int) buf.getLong();
					buf.getLong();
					String prefix = text(buf, 16);
					String ext = text(buf, 6);
					String master = text(buf, masterLength);
					int dot = master.lastIndexOf('.');
					reply = store(group, (dot < 0 ? master : master.substring(0, dot)) + prefix, ext, buf);
				} else if (header[8] == CMD_DELETE) {
					String deleteGroup = text(buf, 16);
					File file = new File(new File(folder, deleteGroup), text(buf, buf.remaining()));
					status = !deleteGroup.equals(group) ? EINVAL : file.isFile() && file.delete() ? 0 : ENOENT;
				} else {
					status = EINVAL;
				}
				out.write(ByteBuffer.allocate(10).putLong(reply.length).put(CMD_RESP).put(status).array());
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Writes the rest of buf as the named file and returns the upload reply body. */
	private byte[] store(String group, String name, String ext, ByteBuffer buf) throws IOException {
		String remote = ext.isEmpty() ? name : name + "." + ext;
		File file = new File(new File(folder, group), remote);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
		byte[] groupBytes = Arrays.copyOf(group.getBytes(StandardCharsets.UTF_8), 16);
		byte[] remoteBytes = remote.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(16 + remoteBytes.length).put(groupBytes).put(remoteBytes).array();
	}

	/** Reads length bytes as text, without the zero padding. */
	private static String text(ByteBuffer buf, int length) {
		byte[] bytes = new byte[length];
		buf.get(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}
}
