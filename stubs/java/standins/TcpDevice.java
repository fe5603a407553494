/*
 * The common part of the device stand-ins (cameras and NVRs that answer HTTP-like requests over
 * TCP): the port on 127.0.0.1 with a thread per connection, the request line and headers, the
 * record of the requests received, the HTTP Basic check against the device's user and password,
 * and the plain HTTP reply.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TcpDevice {
	protected final int port;
	protected final String user;
	protected final String password;
	private final List<String> requests = new ArrayList<String>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private Thread accept;

	protected TcpDevice(int port, String user, String password) {
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public void start() throws IOException {
		String name = getClass().getSimpleName() + "-";
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					open.add(socket);
					Thread t = new Thread(() -> connection(socket), name + port);
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, name + "accept-" + port);
		accept.setDaemon(true);
		accept.start();
	}

	/** Closes the port and every open connection; returns once the port is free again. */
	public void stop() {
		try {
			server.close();
			accept.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket socket : open) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** What the device recorded of each request received (see record), in order. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	protected void record(String request) {
		synchronized (requests) {
			requests.add(request);
		}
	}

	/** Reads the request line and the headers, hands them to serve, then closes the connection. */
	private void connection(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String line = readLine(in);
			// Two words are enough here, while an HTTP request line has three: the method, the
			// target and the version.
			if (line == null || line.split(" ").length < 2)
				return;
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0)
					headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			serve(socket, line, headers);
		} catch (IOException | InterruptedException e) {
			// the client went away, or stop()
		} finally {
			open.remove(socket);
		}
	}

	/** One request: its line (at least two words), its headers by lower-case name. */
	protected abstract void serve(Socket socket, String line, Map<String, String> headers)
			throws IOException, InterruptedException;

	/** "Basic b64(user:password)"; a client with an empty password may send just the user. */
	protected boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// A decoded value without a colon counts as the user with an empty password. HTTP Basic
		// always sends the user-id, a colon and the password, so a standard server would refuse
		// such a value.
		int colon = pair.indexOf(':');
		String u = colon < 0 ? pair : pair.substring(0, colon);
		String p = colon < 0 ? "" : pair.substring(colon + 1);
		return user.equals(u) && password.equals(p);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// A line ends at a bare LF and every CR in it is dropped, while HTTP lines end with CRLF.
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	protected static void reply(OutputStream out, String status, String type, String body, String... extra) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n");
		for (String h : extra)
			head.append(h).append("\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.flush();
	}
}
