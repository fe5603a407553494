/*
 * Stand-in for the D-Link NVRs DNR-312L (9 channels), DNR-322L and DNR-2020-04P (16 channels) as the
 * Appro312L/322L/2020 clients speak to them, on 127.0.0.1: HTTP GET commands with Basic auth,
 * answered with key=value lines, and on the same port the raw live and playback streams, each frame
 * a 128-byte (video) or 48-byte (audio) little-endian header and its payload: H.264 pictures from
 * Frames and a tone that this class encodes as PCM, G.711 A-law, G.711 u-law or AAC (the codec by
 * channel: index % 4 gives PCM, A-law, u-law, AAC). Channel index 0 has PTZ. It keeps the manual
 * recording switch, and recordings on a few days of this month and the last, made from its clock.
 * A test may cut the playbacks short.
 */
package standins;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApproNvr extends TcpDevice {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	/** Frames moves its bar 8 pixels a picture across 320 - 40 pixels, so 35 pictures make a cycle. */
	private static final int PICTURES = 35;
	private static final int TICK_MS = 250;
	private static final int RATE = 8000;
	private static final int SAMPLES = RATE * TICK_MS / 1000;
	/** The AAC tone is MDCT line 112 of 1024; at 8 kHz the lines below 156 lie in bands 12 wide. */
	private static final int TONE_LINE = 112;
	private static final double TONE_HZ = (TONE_LINE + 0.5) * RATE / 2048;
	private static final int AAC_FRAME_BYTES = 256; // 16 kbit/s at 8 kHz
	private static final int PTZ_CHANNEL = 0;
	/** Recorded spans of a recorded day: from h, m to h, m (to the 59th second). */
	private static final int[][] SPANS = { { 8, 0, 9, 29 }, { 12, 10, 12, 39 }, { 19, 0, 20, 59 } };

	private final String model;
	private final int channels;
	private final List<LocalDateTime[]> recordings = new ArrayList<>();
	private final Set<String> liveIds = ConcurrentHashMap.newKeySet();
	private final Map<String, Play> plays = new ConcurrentHashMap<>();
	private final Map<Integer, byte[]> pictures = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final AtomicInteger endedPlaybacks = new AtomicInteger();
	private volatile boolean recording;
	private final AtomicInteger cuts = new AtomicInteger();

	/** A playback session: the searched span, the position and the controls. */
	private static class Play {
		LocalDateTime start;
		LocalDateTime end;
		boolean[] searched;
		LocalDateTime position;
		boolean paused;
		int speed = 1;
	}

	public ApproNvr(int port, String model, String user, String password) {
		super(port, user, password);
		this.model = model;
		channels = model.equals("DNR-312L") ? 9 : 16;
		LocalDateTime now = LocalDateTime.now().withNano(0);
		LocalDate today = now.toLocalDate();
		for (LocalDate day = today.withDayOfMonth(1).minusMonths(1); !day.isAfter(today); day = day.plusDays(1)) {
			if (day.getDayOfMonth() % 5 != 2 && !day.equals(today))
				continue;
			for (int[] span : SPANS) {
				LocalDateTime from = day.atTime(span[0], span[1]);
				LocalDateTime to = day.atTime(span[2], span[3], 59);
				if (to.isAfter(now))
					to = now;
				if (from.isBefore(to))
					recordings.add(new LocalDateTime[] { from, to });
			}
		}
	}

	/** The manual recording switch (config/manrecord). */
	public boolean recording() {
		return recording;
	}

	/** The recorded spans, {from, to}, in time order. */
	public List<LocalDateTime[]> recordings() {
		return new ArrayList<>(recordings);
	}

	/** How many playbacks ran to their end, or were cut, and were then closed by the client. */
	public int endedPlaybacks() {
		return endedPlaybacks.get();
	}

	/** The playbacks that run now end at once, without the end frame, as if the NVR went away. */
	public void cutPlaybacks() {
		cuts.incrementAndGet();
	}

	@Override
	protected void serve(Socket socket, String line, Map<String, String> headers) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		String[] request = line.split(" ");
		if (request.length != 3)
			return;
		String given = headers.get("authorization");
		String target = request[1];
		record(target);
		int mark = target.indexOf('?');
		String path = (mark < 0 ? target : target.substring(0, mark)).replaceFirst("^/", "");
		Map<String, String> query = new HashMap<>();
		if (mark >= 0) {
			for (String pair : target.substring(mark + 1).split("&")) {
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		boolean stream = path.endsWith("/mav/nvrprofilestream");
		// The stream request carries no Authorization line when the user or the password is empty.
		if (given == null ? !stream || !user.isEmpty() && !password.isEmpty() : !authorized(given)) {
			reply(out, "401 Unauthorized", "text/plain", "", "WWW-Authenticate: Basic realm=\"" + model + "\"");
		} else if (stream) {
			// The client ends its request with one CRLF more.
			in.skip(in.available());
			stream(socket, in, out, path, query);
		} else {
			String body;
			try {
				body = answer(path, query);
			} catch (RuntimeException e) {
				body = null;
			}
			if (body == null)
				reply(out, "404 Not Found", "text/plain", "");
			else
				reply(out, "200 OK", "text/plain", body);
		}
	}

	/** The reply to a command, or null for a non-200 answer. */
	private String answer(String path, Map<String, String> query) {
		switch (path) {
		case "common/info.cgi":
			return "model=" + model + "\r\n";
		case "config/login":
			return "login=1\r\n";
		case "live/getid": {
			String id = query.get("id");
			if (id != null)
				return liveIds.contains(id) ? "id=" + id + "\r\n" : null;
			id = String.valueOf(nextId.getAndIncrement());
			liveIds.add(id);
			return "id=" + id + "\r\n";
		}
		case "config/ptzinfo": {
			int ch = channel(query.get("avdevid"));
			if (ch != PTZ_CHANNEL)
				return null;
			return "avdevid=" + ch + "\r\nfocus=0\r\npreset=0\r\npatrol=0\r\nhome=1\r\nautopan=0\r\nzoom=1\r\ndirectionways=8\r\n"
					+ "oneshotdiretion=1\r\ncontinuousdiretion=1\r\nmovespeed=1,9\r\n";
		}
		case "config/ptzdirection":
			return channel(query.get("avdevid")) == PTZ_CHANNEL ? "status=1\r\n" : null;
		case "config/manrecord": {
			String record = query.get("record");
			if (record != null) {
				if (!record.equals("0") && !record.equals("1"))
					return null;
				recording = record.equals("1");
			}
			return "record=" + (recording ? 1 : 0) + "\r\n";
		}
		case "play/getid": {
			String id = String.valueOf(nextId.getAndIncrement());
			plays.put(id, new Play());
			return "id=" + id + "\r\n";
		}
		case "play/recdatelist": {
			if (channel(query.get("avdevid")) < 0)
				return null;
			int year = Integer.parseInt(query.get("recyear"));
			int month = Integer.parseInt(query.get("recmonth"));
			StringBuilder days = new StringBuilder();
			LocalDate last = null;
			for (LocalDateTime[] span : recordings) {
				LocalDate day = span[0].toLocalDate();
				if (day.getYear() == year && day.getMonthValue() == month && !day.equals(last)) {
					days.append("d").append(day.getDayOfMonth()).append("=").append(year).append(",").append(month).append(",")
							.append(day.getDayOfMonth()).append("\r\n");
					last = day;
				}
			}
			return days.toString();
		}
		case "play/rectimelist": {
			if (!plays.containsKey(query.get("id")) || channel(query.get("avdevid")) < 0)
				return null;
			LocalDate day = LocalDate.of(Integer.parseInt(query.get("recyear")), Integer.parseInt(query.get("recmonth")),
					Integer.parseInt(query.get("recday")));
			int first = Integer.parseInt(query.get("start"));
			List<LocalDateTime[]> spans = new ArrayList<>();
			for (LocalDateTime[] span : recordings) {
				if (span[0].toLocalDate().equals(day))
					spans.add(span);
			}
			StringBuilder list = new StringBuilder("start=" + first + "\r\ntotal=" + spans.size() + "\r\n");
			// A reply page holds at most two spans, so a day's three take two pages.
			for (int i = first; i < spans.size() && i < first + 2; i++)
				list.append("rectime").append(i).append("=").append(time(spans.get(i)[0])).append(";").append(time(spans.get(i)[1])).append("\r\n");
			return list.toString();
		}
		case "play/searchdata": {
			Play play = plays.get(query.get("id"));
			if (play == null)
				return null;
			synchronized (play) {
				play.searched = flags(query.get("avdevids"));
				play.start = time(query.get("recstarttime"));
				play.end = time(query.get("recendtime"));
			}
			return "status=1\r\n";
		}
		case "play/oppause":
		case "play/opplay": {
			Play play = plays.get(query.get("id"));
			if (play == null)
				return null;
			synchronized (play) {
				play.paused = path.equals("play/oppause");
			}
			return "status=1\r\n";
		}
		case "play/speed": {
			Play play = plays.get(query.get("id"));
			if (play == null)
				return null;
			int speed = Integer.parseInt(query.get("speed"));
			synchronized (play) {
				if (speed == 1 || speed == 102 || speed == 104 || speed == 108 || speed == 116 || speed == 132)
					play.speed = speed;
				return "speed=" + play.speed + "\r\n";
			}
		}
		case "play/timeslider": {
			Play play = plays.get(query.get("id"));
			String jump = query.get("jumptime");
			if (play == null || !"0".equals(query.get("mode")) || !jump.endsWith("d"))
				return null;
			int seconds = Integer.parseInt(jump.substring(0, jump.length() - 1));
			synchronized (play) {
				if (play.start == null)
					return null;
				LocalDateTime to = play.start.plusSeconds(Math.max(0, seconds));
				LocalDateTime at = recorded(to.isAfter(play.end) ? play.end : to);
				play.position = at == null || at.isAfter(play.end) ? play.end : at;
				return "starttime=" + time(play.position) + "\r\n";
			}
		}
		default:
			return null;
		}
	}

	private int channel(String value) {
		try {
			int ch = Integer.parseInt(value);
			return ch >= 0 && ch < channels ? ch : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private boolean[] flags(String value) {
		boolean[] on = new boolean[channels];
		String[] flags = value.split(",");
		for (int i = 0; i < channels && i < flags.length; i++)
			on[i] = flags[i].equals("1");
		return on;
	}

	private static String time(LocalDateTime t) {
		return t.getYear() + "," + t.getMonthValue() + "," + t.getDayOfMonth() + "," + t.getHour() + "," + t.getMinute() + "," + t.getSecond();
	}

	private static LocalDateTime time(String value) {
		String[] f = value.split(",");
		return LocalDateTime.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
				Integer.parseInt(f[4]), Integer.parseInt(f[5]));
	}

	/** t if it lies in a recording, else the start of the next recording, or null. */
	private LocalDateTime recorded(LocalDateTime t) {
		for (LocalDateTime[] span : recordings) {
			if (!t.isAfter(span[1]))
				return t.isBefore(span[0]) ? span[0] : t;
		}
		return null;
	}

	private void stream(Socket socket, InputStream in, OutputStream out, String path, Map<String, String> query)
			throws IOException {
		boolean live = path.startsWith("live/");
		Play play = plays.get(query.get("id"));
		if (live ? !liveIds.contains(query.get("id")) : play == null || play.start == null) {
			reply(out, "404 Not Found", "text/plain", "");
			return;
		}
		boolean[] on = flags(query.get("avdevid"));
		for (int ch = 0; !live && ch < channels; ch++)
			on[ch] &= play.searched[ch];
		out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		if (live)
			live(out, on);
		else
			playback(out, on, play);
		// The end of a playback: let the client close first.
		socket.shutdownOutput();
		socket.setSoTimeout(5000);
		while (in.read() >= 0) {
		}
		endedPlaybacks.incrementAndGet();
	}

	/** Frames of every requested channel, a few a second, until the client goes. */
	private void live(OutputStream out, boolean[] on) throws IOException {
		int seq = 0;
		long next = System.currentTimeMillis();
		for (long tick = 0;; tick++) {
			LocalDateTime now = LocalDateTime.now();
			for (int ch = 0; ch < channels; ch++) {
				if (on[ch]) {
					video(out, seq++, now, ch, picture(ch, (int) (tick % PICTURES)), 1000);
					audio(out, seq++, now, ch, tick);
				}
			}
			out.flush();
			next = pause(next);
		}
	}

	/**
	 * The recorded frames of the searched span from its start, at the play speed, skipping the
	 * time between recordings; at the end one video frame with play speed 0.
	 */
	private void playback(OutputStream out, boolean[] on, Play play) throws IOException {
		int seq = 0;
		long tick = 0;
		long next = System.currentTimeMillis();
		int cut = cuts.get();
		synchronized (play) {
			play.position = play.start;
			play.paused = false;
		}
		while (cuts.get() == cut) {
			LocalDateTime at;
			LocalDateTime end;
			boolean paused;
			int times;
			synchronized (play) {
				at = play.position = recorded(play.position);
				end = play.end;
				paused = play.paused;
				times = play.speed == 1 ? 1 : play.speed - 100;
				if (at != null && !paused)
					play.position = at.plusNanos(TICK_MS * 1000000L * times);
			}
			if (at == null || !at.isBefore(end)) {
				for (int ch = 0; ch < channels; ch++) {
					if (on[ch]) {
						video(out, seq++, end, ch, new byte[0], 0);
						break;
					}
				}
				out.flush();
				return;
			}
			if (!paused) {
				for (int ch = 0; ch < channels; ch++) {
					if (on[ch]) {
						video(out, seq++, at, ch, picture(ch, (int) (epochMillis(at) / TICK_MS % PICTURES)), 1000 * times);
						audio(out, seq++, at, ch, tick);
					}
				}
				out.flush();
				tick++;
			}
			next = pause(next);
		}
	}

	private static long pause(long next) throws IOException {
		next += TICK_MS;
		try {
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return next;
	}

	private static long epochMillis(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private byte[] picture(int ch, int n) {
		return pictures.computeIfAbsent(ch * PICTURES + n, key -> Frames.h264(WIDTH, HEIGHT, (float) ch / channels, n));
	}

	/** A video frame: the 128-byte header as ApproStreamVideoHeader reads it, then the H.264 access unit. */
	private static void video(OutputStream out, int seq, LocalDateTime at, int ch, byte[] data, int playSpeed) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(0xF3010000).putInt(128).putInt(data.length).putInt(seq).putInt(0);
		h.putInt((int) (epochMillis(at) / 1000)).putInt(at.getNano() / 1000);
		h.putShort((short) at.getYear()).putShort((short) at.getMonthValue()).putShort((short) at.getDayOfMonth());
		h.putShort((short) at.getHour()).putShort((short) at.getMinute()).putShort((short) at.getSecond());
		h.putInt(0).put(("CH" + (ch + 1)).getBytes(StandardCharsets.UTF_8));
		h.position(108);
		h.putInt(104).putShort((short) (1 << ch)).putShort((short) WIDTH).putShort((short) HEIGHT).putInt(playSpeed);
		out.write(h.array());
		out.write(data);
	}

	/** An audio frame: the 48-byte header as ApproStreamAudioHeader reads it, then one tick of the tone. */
	private static void audio(OutputStream out, int seq, LocalDateTime at, int ch, long tick) throws IOException {
		int codec = new int[] { 206, 202, 201, 204 }[ch % 4];
		byte[] data = sound(codec, tick);
		ByteBuffer h = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(0xF9010000).putInt(48).putInt(data.length).putInt(seq).putInt(0);
		h.putInt((int) (epochMillis(at) / 1000)).putInt(at.getNano() / 1000);
		h.putInt(codec).putShort((short) (1 << ch)).putShort((short) 1).putInt(RATE).putInt(codec == 202 || codec == 201 ? 8 : 16);
		out.write(h.array());
		out.write(data);
	}

	/** Tick number tick of a tone, 8 kHz mono, in the given coding type. */
	private static byte[] sound(int codec, long tick) {
		if (codec == 204) {
			// the AAC frames of 1024 samples that end within this tick
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			for (long n = tick * SAMPLES / 1024; n < (tick + 1) * SAMPLES / 1024; n++)
				frames.writeBytes(aacFrame());
			return frames.toByteArray();
		}
		byte[] data = new byte[codec == 206 ? SAMPLES * 2 : SAMPLES];
		for (int i = 0; i < SAMPLES; i++) {
			int s = (int) Math.round(8000 * Math.sin(2 * Math.PI * TONE_HZ * (tick * SAMPLES + i) / RATE));
			if (codec == 206) {
				data[2 * i] = (byte) s;
				data[2 * i + 1] = (byte) (s >> 8);
			} else {
				data[i] = codec == 202 ? alaw(s) : ulaw(s);
			}
		}
		return data;
	}

	/** G.711 A-law of a 16-bit sample. */
	private static byte alaw(int s) {
		int mask = 0xD5;
		s >>= 3;
		if (s < 0) {
			mask = 0x55;
			s = -s - 1;
		}
		int seg = 0;
		while (seg < 8 && s > (0x20 << seg) - 1)
			seg++;
		if (seg == 8)
			return (byte) (0x7F ^ mask);
		return (byte) ((seg << 4 | (seg < 2 ? s >> 1 : s >> seg) & 0x0F) ^ mask);
	}

	/** G.711 u-law of a 16-bit sample. */
	private static byte ulaw(int s) {
		int sign = s < 0 ? 0x80 : 0;
		s = Math.min(Math.abs(s), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | exp << 4 | (s >> (exp + 3)) & 0x0F);
	}

	/**
	 * One ADTS frame of AAC-LC, mono, 8 kHz, 1024 samples: a single channel element, long window,
	 * whose only non-zero spectral line is TONE_LINE (+1 in codebook 1), so every frame is the same
	 * and the frames together sound the tone; fill elements pad it to AAC_FRAME_BYTES.
	 */
	private static byte[] aacFrame() {
		Bits raw = new Bits();
		int band = TONE_LINE / 12;
		raw.put(0, 3).put(0, 4); // SCE, tag 0
		raw.put(192, 8); // global gain: the scale factor of the tone's band
		raw.put(0, 1).put(0, 2).put(0, 1).put(band + 1, 6).put(0, 1); // ics_info: long window, max_sfb
		raw.put(0, 4).put(band, 5).put(1, 4).put(1, 5); // sections: bands 0..band-1 zero, band in codebook 1
		raw.put(0, 1); // scale factor of the band: global gain + 0
		raw.put(0, 1).put(0, 1).put(0, 1); // no pulse, TNS or gain control data
		for (int line = band * 12; line < band * 12 + 12; line += 4) {
			if (line == TONE_LINE)
				raw.put(0x10, 5); // the quad 1,0,0,0
			else
				raw.put(0, 1); // the quad 0,0,0,0
		}
		int fill = ((AAC_FRAME_BYTES - 7) * 8 - raw.length - 3 - 15) / 8;
		raw.put(6, 3).put(15, 4).put(fill - 14, 8); // FIL, count 15 + escape - 1
		raw.put(0, 4).put(0, 4); // EXT_FILL, fill nibble
		for (int i = 1; i < fill; i++)
			raw.put(0xA5, 8);
		raw.put(7, 3); // END
		byte[] payload = raw.bytes();
		Bits adts = new Bits();
		adts.put(0xFFF, 12).put(0, 1).put(0, 2).put(1, 1); // sync, MPEG-4, layer 0, no CRC
		adts.put(1, 2).put(11, 4).put(0, 1).put(1, 3); // AAC LC, 8000 Hz, mono
		adts.put(0, 4).put(7 + payload.length, 13).put(0x7FF, 11).put(0, 2);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.writeBytes(adts.bytes());
		frame.writeBytes(payload);
		return frame.toByteArray();
	}

	/** Bits written most significant first. */
	private static class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current;
		int length;

		Bits put(int value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				current = current << 1 | value >> i & 1;
				if (++length % 8 == 0) {
					out.write(current);
					current = 0;
				}
			}
			return this;
		}

		byte[] bytes() {
			while (length % 8 != 0)
				put(0, 1);
			return out.toByteArray();
		}
	}
}
