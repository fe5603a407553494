/*
 * Starts the device stand-ins (cameras, NVRs and the discovery responder) on 127.0.0.1, for the
 * start command and the tests. Every device takes the user USER with the password PASSWORD.
 */
package standins;

import java.io.IOException;
import java.util.List;

public final class Devices {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	/** The first port; -Dstandins.base moves them all. */
	public static final int BASE = Integer.getInteger("standins.base", 20000);
	public static final int CAMERA_H264 = BASE + 81, CAMERA_MJPEG = BASE + 82, CAMERA_MJPEG2 = BASE + 83,
			CAMERA_REBOOT = BASE + 84, CAMERA_SIGNED = BASE + 85;
	public static final int NVR_312L = BASE + 91, NVR_322L = BASE + 92, NVR_2020 = BASE + 93, NVR_2060 = BASE + 95,
			NVR_ISAP = BASE + 96;

	public final DLinkCamera cameraH264 = new DLinkCamera(CAMERA_H264, USER, PASSWORD, "DCS-5222L", "PTZ", 1);
	public final DLinkCamera cameraMjpeg = new DLinkCamera(CAMERA_MJPEG, USER, PASSWORD, "DCS-932L", "", 0);
	public final DLinkCamera cameraMjpeg2 = new DLinkCamera(CAMERA_MJPEG2, USER, PASSWORD, "DCS-942L", "", 0);
	public final DLinkCamera cameraReboot = new DLinkCamera(CAMERA_REBOOT, USER, PASSWORD, "DCS-3411", "", 0);
	public final DLinkCamera cameraSigned = new DLinkCamera(CAMERA_SIGNED, USER, PASSWORD, "DCS-6511B", "PT", 1);
	public final ApproNvr nvr312L = new ApproNvr(NVR_312L, "DNR-312L", USER, PASSWORD);
	public final ApproNvr nvr322L = new ApproNvr(NVR_322L, "DNR-322L", USER, PASSWORD);
	public final ApproNvr nvr2020 = new ApproNvr(NVR_2020, "DNR-2020-04P", USER, PASSWORD);
	public final DynacolorNvr nvr2060 = new DynacolorNvr(NVR_2060, USER, PASSWORD);
	public final IsapNvr nvrIsap = new IsapNvr(NVR_ISAP, USER, PASSWORD, 4);
	public final Discovery discovery = new Discovery(List.of(
			new Discovery.Device("Front door", "DCS-932L", CAMERA_MJPEG),
			new Discovery.Device("Recorder", "DNR-312L", NVR_312L)));

	private static Devices running;

	/**
	 * Starts every stand-in but the discovery responder once; later calls return the running set.
	 * The discovery ports are fixed, so only a run that searches starts it (main, the search test).
	 */
	public static synchronized Devices start() throws IOException {
		if (running == null) {
			Devices devices = new Devices();
			devices.cameraH264.start();
			devices.cameraMjpeg.start();
			devices.cameraMjpeg2.start();
			devices.cameraReboot.start();
			devices.cameraSigned.start();
			devices.nvr312L.start();
			devices.nvr322L.start();
			devices.nvr2020.start();
			devices.nvr2060.start();
			devices.nvrIsap.start();
			running = devices;
		}
		return running;
	}

	/** "user:password@127.0.0.1:port", the address form the connection form builds. */
	public static String address(int port) {
		return USER + ":" + PASSWORD + "@127.0.0.1:" + port;
	}

	public static void main(String[] args) throws Exception {
		start().discovery.start();
		System.out.println("stand-ins on 127.0.0.1, user " + USER + ", password " + PASSWORD);
		Thread.currentThread().join();
	}
}
