/*
 * Stand-in for an iSap NVR (a device), on 127.0.0.1: the login test
 * (/cgi-bin/login?action=login, 200 with an empty body), the channel group list as XML
 * (/cgi-bin/deviceconfig?action=loadgroup) and each channel's live video
 * (/airvideo/media?...&channel=channel<N>) as a raw H.264 Annex-B byte stream, all with HTTP Basic.
 */
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IsapNvr extends TcpDevice {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int FPS = 4;

	private final int channels;

	/** channels: how many channels the NVR has, numbered 1..channels. */
	public IsapNvr(int port, String user, String password, int channels) {
		super(port, user, password);
		this.channels = channels;
	}

	@Override
	protected void serve(Socket socket, String line, Map<String, String> headers) throws IOException, InterruptedException {
		String target = line.split(" ")[1];
		record(target);
		answer(target, headers.get("authorization"), socket.getOutputStream());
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
}
