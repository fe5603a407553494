/*
 * Stand-in for a Dynacolor DNR-2060-08P NVR (a device), on 127.0.0.1, one port for everything:
 * the type check (/info.get?DeviceInfo with HTTP Basic, MODEL_ID 144; /common/info.cgi is 404),
 * the digest login (/auth/login: 401 with a Digest challenge whose nonce is padded base64, then 200
 * with a thread id) and the live stream of its 8 channels (/video.vdo?action=live&ch1=1..&THREAD_ID=<id>):
 * frames of T header + PES header + H.264 access unit, in the layout stubs/native/ParserInterface.c reads.
 */
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynacolorNvr extends TcpDevice {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int CHANNELS = 8;
	/** pause between two frames of the stream (all channels in turn) */
	private static final int FRAME_GAP_MS = 30;
	private static final String REALM = "DNR-2060";
	private static final String MODEL_ID = "144";
	/** PES format id of an H.264 payload (12 to 15 mean other things, see ParserInterface.c) */
	private static final int FORMAT_H264 = 16;

	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Set<String> threadIds = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	public DynacolorNvr(int port, String user, String password) {
		super(port, user, password);
	}

	@Override
	protected void serve(Socket socket, String line, Map<String, String> headers) throws IOException, InterruptedException {
		// the whole request line, e.g. "GET /auth/login HTTP/1.0"
		record(line);
		OutputStream out = socket.getOutputStream();
		// the client writes "Authorization:Digest ..." without a space
		answer(line.split(" ")[1], headers.get("authorization"), out);
		out.flush();
		// The client closes after each stage; reading up to its close also takes the extra
		// CRLF it sends after the headers, so closing here never resets the connection.
		socket.shutdownOutput();
		socket.setSoTimeout(60000);
		while (socket.getInputStream().read() != -1) {
		}
	}

	private void answer(String target, String authorization, OutputStream out) throws IOException, InterruptedException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		if (path.equals("/info.get") && query.equals("DeviceInfo")) {
			if (authorized(authorization))
				reply(out, "200 OK", "Content-Type: text/plain\r\n", "<p>MODEL_ID=[" + MODEL_ID + "]</p>\r\n");
			else
				reply(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n", "");
		} else if (path.equals("/auth/login")) {
			login(authorization, out);
		} else if (path.equals("/video.vdo")) {
			live(query, out);
		} else {
			reply(out, "404 Not Found", "Content-Type: text/plain\r\n", "not found\r\n");
		}
	}

	/**
	 * Without credentials: a Digest challenge with a new nonce. With a Digest answer to one of our
	 * nonces: 200 and a new thread id, or 401 again. The client reads a reply only after a second
	 * CRLFCRLF, so each body ends in one.
	 */
	private void login(String authorization, OutputStream out) throws IOException {
		if (authorization != null && authorization.startsWith("Digest ")) {
			Map<String, String> fields = digestFields(authorization.substring(7));
			String nonce = fields.get("nonce");
			String uri = fields.get("uri");
			String nc = fields.get("nc");
			String cnonce = fields.get("cnonce");
			String qop = fields.get("qop");
			if (user.equals(fields.get("username")) && REALM.equals(fields.get("realm")) && nonce != null
					&& nonces.contains(nonce) && uri != null && nc != null && cnonce != null && "auth".equals(qop)) {
				String ha1 = md5(user + ":" + REALM + ":" + password);
				String ha2 = md5("GET:" + uri);
				String expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
				if (expected.equals(fields.get("response"))) {
					nonces.remove(nonce);
					String id = Integer.toString(1000 + random.nextInt(9000));
					threadIds.add(id);
					write(out, "HTTP/1.0 200 OK\r\n\r\n<p>ID=[" + id + "]</p>\r\n\r\n");
					return;
				}
			}
		}
		String nonce = Base64.getEncoder().encodeToString(randomBytes(16));
		nonces.add(nonce);
		write(out, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
				+ nonce + "\"\r\n\r\n401 Unauthorized\r\n\r\n");
	}

	/** The requested channels (chN=1) in turn, until the client goes away. */
	private void live(String query, OutputStream out) throws IOException, InterruptedException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String id = params.get("THREAD_ID");
		if (!"live".equals(params.get("action")) || id == null || !threadIds.contains(id)) {
			write(out, "HTTP/1.0 401 Unauthorized\r\n\r\n");
			return;
		}
		List<Integer> channels = new ArrayList<Integer>();
		for (int ch = 0; ch < CHANNELS; ch++) {
			if ("1".equals(params.get("ch" + (ch + 1))))
				channels.add(ch);
		}
		write(out, "HTTP/1.0 200 OK\r\n\r\n");
		if (channels.isEmpty())
			return;
		for (int n = 0;; n++) {
			int ch = channels.get(n % channels.size());
			// Each channel carries a generated 320x240 picture tinted by its channel number, not
			// the video of a camera attached to it as on a real recorder.
			out.write(frame(ch, Frames.h264(WIDTH, HEIGHT, ch / (float) CHANNELS, n / channels.size())));
			out.flush();
			Thread.sleep(FRAME_GAP_MS);
		}
	}

	/** T header (32) + PES header (32) + payload, as ParserInterface.c reads them. */
	private static byte[] frame(int channel, byte[] payload) {
		int size = 32 + payload.length;
		byte[] frame = new byte[64 + payload.length];
		frame[0] = 0; // video
		frame[1] = (byte) channel;
		// [2..3] extra size 0: the PES header follows right away
		frame[4] = (byte) (size >>> 24);
		frame[5] = (byte) (size >>> 16);
		frame[6] = (byte) (size >>> 8);
		frame[7] = (byte) size;
		frame[32] = FORMAT_H264;
		System.arraycopy(payload, 0, frame, 64, payload.length);
		return frame;
	}

	/** username="U", realm="R", ..., nc=00000001, opaque=, response="X": values without quotes. */
	private static Map<String, String> digestFields(String s) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : s.split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0)
				continue;
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			fields.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
		}
		return fields;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An HTTP/1.0 reply with a length, for the HTTP client of the type check. */
	private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		write(out, "HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n");
		out.write(data);
	}
}
