/*
 * Stand-in for a D-Link IP camera (a device), on 127.0.0.1: the info, preset, config, PTZ and
 * command paths with HTTP Basic, the video of every channel type (H.264 behind the 40-byte frame
 * header, multipart MJPEG, a single JPEG) and the signed login of the newer models
 * (/common/authentication.cgi, then sid/ts signed requests).
 */
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DLinkCamera extends TcpDevice {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int FPS = 4;

	private final String model;
	private final String ptz;
	private final int outputs;
	private final float hue;
	private final List<String> presets = List.of("Home", "Door");
	/** Signed-login sessions by their cookie (uid): {challenge, public key, private key once logged in}. */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();

	/** ptz: the letters p, t, z the camera can do (may be empty); outputs: its digital outputs. */
	public DLinkCamera(int port, String user, String password, String model, String ptz, int outputs) {
		super(port, user, password);
		this.model = model;
		this.ptz = ptz;
		this.outputs = outputs;
		this.hue = (model.hashCode() & 0xff) / 256f;
	}

	@Override
	protected void serve(Socket socket, String line, Map<String, String> headers) throws IOException, InterruptedException {
		String target = line.split(" ")[1];
		record(target);
		answer(target, headers, socket.getOutputStream());
	}

	/**
	 * Every path after the login check answers with fixed text, a generated picture or an empty
	 * 200, so no preset, PTZ or configuration request changes anything here, whereas a real camera
	 * acts on such commands.
	 */
	private void answer(String target, Map<String, String> headers, OutputStream out) throws IOException, InterruptedException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));

		// the signed login and keep-alive carry no Basic header: the challenge and the sid stand for it
		if (path.equals("/common/authentication.cgi")) {
			authentication(query, headers, out);
			return;
		}
		if (query.containsKey("sid")) {
			String[] session = sessions.get(cookie(headers.get("cookie")));
			if (session == null || session[2] == null
					|| !hmacMd5(query.get("ts") + path, session[2]).equalsIgnoreCase(query.get("sid"))) {
				reply(out, "403 Forbidden", "text/plain", "bad sid\r\n");
				return;
			}
			if (path.equals("/config/keepalive.cgi")) {
				reply(out, "200 OK", "text/plain", "");
				return;
			}
		}
		if (!authorized(headers.get("authorization"))) {
			reply(out, "401 Unauthorized", "text/plain", "unauthorized\r\n",
					"WWW-Authenticate: Basic realm=\"" + model + "\"");
			return;
		}

		if (path.equals("/")) {
			reply(out, "200 OK", "text/plain", model + "\r\n");
		} else if (path.equals("/common/info.cgi")) {
			reply(out, "200 OK", "text/plain", "model=" + model + "\r\nhw_version=A\r\nptz=" + ptz + "\r\noutputs=" + outputs + "\r\n");
		} else if (path.equals("/config/ptz_preset_list.cgi")) {
			reply(out, "200 OK", "text/plain", "presets=" + String.join(",", presets) + "\r\n");
		} else if (path.equals("/video/ACVS-H264.cgi")) {
			h264(out);
		} else if (path.equals("/video/mjpg.cgi")) {
			mjpeg(out);
		} else if (path.equals("/cgi-bin/viewer/video.jpg")) {
			// The snapshot is always generated frame 0 at a fixed 320x240, whereas a real camera
			// returns its current picture at its configured size.
			byte[] jpeg = Frames.jpeg(WIDTH, HEIGHT, hue, 0);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpeg);
			out.flush();
		} else if (path.startsWith("/config/") || path.startsWith("/cgi/") || path.startsWith("/cgi-bin/")
				|| path.startsWith("/vb.htm") || path.startsWith("/image.cgi") || path.startsWith("/setSystemStream")
				|| path.startsWith("/dev/")) {
			// configuration, PTZ and command requests: taken, nothing to report
			reply(out, "200 OK", "text/plain", "");
		} else {
			reply(out, "404 Not Found", "text/plain", "not found\r\n");
		}
	}

	/** act=request hands out a challenge, a cookie and a public key; act=login checks the HMAC-MD5 chain. */
	private void authentication(Map<String, String> query, Map<String, String> headers, OutputStream out) throws IOException {
		if ("request".equals(query.get("act"))) {
			String challenge = hex(10), uid = hex(8), publicKey = hex(8);
			sessions.put(uid, new String[] { challenge, publicKey, null });
			reply(out, "200 OK", "text/plain", "Challenge=" + challenge + "\r\nCookie=" + uid + "\r\nPublicKey=" + publicKey + "\r\n");
		} else if ("login".equals(query.get("act"))) {
			String[] session = sessions.get(cookie(headers.get("cookie")));
			boolean ok = false;
			if (session != null && user.equals(query.get("username"))) {
				String privateKey = hmacMd5(session[0], session[1] + password);
				if (hmacMd5(session[0], privateKey).equalsIgnoreCase(query.get("loginpassword"))) {
					session[2] = privateKey;
					ok = true;
				}
			}
			reply(out, "200 OK", "text/plain", "LoginResult=" + (ok ? "success" : "fail") + "\r\n");
		} else {
			reply(out, "404 Not Found", "text/plain", "not found\r\n");
		}
	}

	/** Endless H.264: each access unit behind a 40-byte little-endian header. */
	private void h264(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		for (int n = 0;; n++) {
			byte[] frame = Frames.h264(WIDTH, HEIGHT, hue, n);
			long now = System.currentTimeMillis();
			int sum = 0;
			for (byte b : frame)
				sum += b & 0xff;
			ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(0xF5010000); // bytes 00 00 01 F5
			header.putInt(40);
			header.putInt(frame.length);
			header.putInt(n);
			header.putInt((int) (now / 1000));
			header.putInt((int) (now % 1000) * 1000);
			header.putInt(sum);
			// Every frame is sent with coding type 0, so the stream is all key frames, whereas a
			// real camera's H.264 stream mixes key frames with predicted frames.
			header.putShort((short) 0); // coding type: every frame is a key frame (lazy readers skip 1 and 11)
			header.putShort((short) FPS);
			header.putShort((short) WIDTH);
			header.putShort((short) HEIGHT);
			header.putInt(0); // motion detection bitmap and powers
			out.write(header.array());
			out.write(frame);
			out.flush();
			Thread.sleep(1000 / FPS);
		}
	}

	/** Endless multipart/x-mixed-replace of JPEG parts. */
	private void mjpeg(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=myboundary\r\nConnection: close\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		for (int n = 0;; n++) {
			byte[] jpeg = Frames.jpeg(WIDTH, HEIGHT, hue, n);
			out.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread.sleep(1000 / FPS);
		}
	}

	/** The uid out of a Cookie header, e.g. "Cookie: LANG=en_us; Cur_PvKey=K; uid=U". */
	private static String cookie(String header) {
		if (header != null) {
			for (String part : header.split(";")) {
				part = part.trim();
				if (part.startsWith("uid="))
					return part.substring(4);
			}
		}
		return "";
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	/** Upper-case hex HMAC-MD5 of message under key. */
	private static String hmacMd5(String message, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			StringBuilder s = new StringBuilder();
			for (byte x : mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)))
				s.append(String.format("%02X", x & 0xff));
			return s.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
