/*
 * Stand-in for the cameras' and NVRs' UDP discovery responder (a device function), on 127.0.0.1
 * ports 62976 and 63232: each search request (the 22-byte version 1 or the 30-byte version 3 form)
 * gets one reply per announced device, 334 or 342 bytes, carrying its model, name, IPv4 address
 * and HTTP port at the offsets the searching side reads.
 */
package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Discovery {
	public static final int PORT_V1 = 62976;
	public static final int PORT_V3 = 63232;

	/** One device to announce: its camera name, model name and HTTP port on 127.0.0.1. */
	public record Device(String name, String model, int port) {
	}

	private final List<Device> devices;
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private final List<Thread> threads = new ArrayList<Thread>();

	public Discovery(List<Device> devices) {
		this.devices = new ArrayList<Device>(devices);
	}

	public void start() throws IOException {
		for (int port : new int[] { PORT_V1, PORT_V3 }) {
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			sockets.add(socket);
			Thread t = new Thread(() -> serve(socket), "Discovery-" + port);
			t.setDaemon(true);
			t.start();
			threads.add(t);
		}
	}

	/** Returns once both ports are free again. */
	public void stop() {
		for (DatagramSocket socket : sockets)
			socket.close();
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sockets.clear();
		threads.clear();
	}

	private void serve(DatagramSocket socket) {
		byte[] buffer = new byte[512];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				byte[] data = request.getData();
				int length = request.getLength();
				// fd fd .. .. a1, then the version at 18: 1 in a 22-byte request, 3 in a 30-byte one
				if ((data[0] & 0xff) != 0xfd || (data[1] & 0xff) != 0xfd || (data[4] & 0xff) != 0xa1)
					continue;
				int base;
				if (length == 22 && data[18] == 1)
					base = 22;
				else if (length == 30 && data[18] == 3)
					base = 30;
				else
					continue;
				for (Device device : devices) {
					byte[] reply = new byte[base + 312];
					System.arraycopy(data, 0, reply, 0, base);
					put(reply, base + 128, 32, device.model());
					put(reply, base + 204, 64, device.name());
					reply[base + 268] = 127;
					reply[base + 269] = 0;
					reply[base + 270] = 0;
					reply[base + 271] = 1;
					reply[base + 272] = (byte) device.port();
					reply[base + 273] = (byte) (device.port() >> 8);
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** text at offset, NUL-padded to size bytes (cut to size - 1 so a NUL always ends it). */
	private static void put(byte[] reply, int offset, int size, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, reply, offset, Math.min(b.length, size - 1));
	}
}
