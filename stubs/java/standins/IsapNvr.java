/*
 * Stand-in for an iSap NVR (a device), on 127.0.0.1: the login test
 * (/cgi-bin/login?action=login, 200 with an empty body), the channel group list as XML
 * (/cgi-bin/deviceconfig?action=loadgroup) and each channel's live video
 * (/airvideo/media?...&channel=channel<N>) as a raw H.264 Annex-B byte stream, all with HTTP Basic.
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

public class IsapNvr {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int FPS = 4;

	private final int port;
	private final String user;
	private final String password;
	private final int channels;
	private final List<String> requests = new ArrayList<String>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private Thread accept;

	/** channels: how many channels the NVR has, numbered 1..channels. */
	public IsapNvr(int port, String user, String password, int channels) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.channels = channels;
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					open.add(socket);
					Thread t = new Thread(() -> serve(socket), "IsapNvr-" + port);
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "IsapNvr-accept-" + port);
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

	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String line = readLine(in);
			if (line == null || line.split(" ").length < 2)
				return;
			String target = line.split(" ")[1];
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0)
					headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			synchronized (requests) {
				requests.add(target);
			}
			answer(target, headers.get("authorization"), socket.getOutputStream());
		} catch (IOException | InterruptedException e) {
			// the client went away, or stop()
		} finally {
			open.remove(socket);
		}
	}

	private void answer(String target, String authorization, OutputStream out) throws IOException, InterruptedException {
		if (!authorized(authorization)) {
			reply(out, "401 Unauthorized", "text/plain", "unauthorized\r\n", "WWW-Authenticate: Basic realm=\"NVR\"");
			return;
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		if (path.equals("/cgi-bin/login") && query.equals("action=login")) {
			reply(out, "200 OK", "text/plain", "");
		} else if (path.equals("/cgi-bin/deviceconfig") && query.equals("action=loadgroup")) {
			StringBuilder items = new StringBuilder();
			for (int ch = 1; ch <= channels; ch++)
				items.append(ch > 1 ? "," : "").append(ch);
			reply(out, "200 OK", "text/xml", "<Groups><Group id=\"0\"><Items>" + items + "</Items></Group></Groups>");
		} else if (path.equals("/airvideo/media") && channel(query) >= 1 && channel(query) <= channels) {
			int ch = channel(query);
			out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			// access units (SPS, PPS, IDR, 4-byte start codes) back to back, a few a second
			for (int n = 0;; n++) {
				out.write(Frames.h264(WIDTH, HEIGHT, ch / (float) (channels + 1), n));
				out.flush();
				Thread.sleep(1000 / FPS);
			}
		} else {
			reply(out, "404 Not Found", "text/plain", "not found\r\n");
		}
	}

	/** N of "channel=channelN" in the query, or -1. */
	private static int channel(String query) {
		for (String pair : query.split("&")) {
			if (pair.startsWith("channel=channel")) {
				try {
					return Integer.parseInt(pair.substring("channel=channel".length()));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** "Basic b64(user:password)". */
	private boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = pair.indexOf(':');
		String u = colon < 0 ? pair : pair.substring(0, colon);
		String p = colon < 0 ? "" : pair.substring(colon + 1);
		return user.equals(u) && password.equals(p);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	private static void reply(OutputStream out, String status, String type, String body, String... extra) throws IOException {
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
