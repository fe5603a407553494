/*
 * Discovers cameras and recorders on the local network and builds device objects from them. find()
 * starts a DeviceSearchTask that broadcasts UDP probes. On the UI thread, each new reply's name
 * and address go to onDeviceFound, which stores them in _foundDevices and notifies the listener.
 * The multicast lock is taken when a search begins and released when it ends or is cleared. A
 * device is saved as a 'key=value;...' string: GetConfigurationString writes it, ParseConfig reads
 * it, and createDevice picks a Device subclass from its type. checkDeviceType and resetDevice
 * probe a host over HTTP and block until the reply arrives.
 */
package com.torrorel.service;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.jalsalor.utils.LogEx;
import com.torrorel.model.Device;
import com.torrorel.model.dnr.dlink.Appro2020Device;
import com.torrorel.model.dnr.dlink.Appro312LDevice;
import com.torrorel.model.dnr.dlink.Appro322LDevice;
import com.torrorel.model.dnr.dynacolor.Dyna2060NVRDevice;
import com.torrorel.model.ipcam.dlink.DLinkIPCameraDevice;
import com.torrorel.model.isap.iSapNVRDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

public class DeviceFactory {
	public final static String TAG = "DeviceFactory";

	/**
	 * Destination of every probe. The system property torrorel.search.address overrides the
	 * broadcast default and is read once, when the class loads.
	 */
	private final static String SEARCH_ADDRESS = System.getProperty("torrorel.search.address", "255.255.255.255");

	/**
	 * Return codes of resetDevice. MSG_SUCCESS is also its starting value.
	 */
	public final int ERROR_UNKNOWN = -1;

	public final int ERROR_RESETFAIL = -2;

	public final int MSG_REBOOTING = -3;

	public final int MSG_SUCCESS = 0;

	/**
	 * Created PENDING in the constructor and replaced by find() once FINISHED, because an
	 * AsyncTask can run only once.
	 */
	private DeviceSearchTask _currentSearchTask = null;

	private IDeviceSearchListener _devSearchListener = null;

	private WifiManager _wifiManager = null;

	/**
	 * Holds every reply config of the current search. It is emptied at the start of each find()
	 * and by clearFoundDevices, and getFoundDevices hands out this same list.
	 */
	private ArrayList<HashMap<String, String>> _foundDevices = new ArrayList<HashMap<String, String>>();
	
	private WifiManager.MulticastLock _multicastLock;

	private class DeviceSearchTask extends
			AsyncTask<String, Integer, Integer> {
		/**
		 * Replies of this run in arrival order. Progress values are indexes into this list.
		 */
		private ArrayList<HashMap<String, String>> _cachedConfigs = new ArrayList<HashMap<String, String>>();

		@Override
		protected Integer doInBackground(String... params) {
			// Incremented before each publishProgress, so the first new device is published as 0,
			// which matches its slot in _cachedConfigs.
			int index = -1;
			int portV1 = 62976;
			int portV3 = 63232;
			int timeout = 5000;
			long timebegin = System.currentTimeMillis();
			DatagramSocket dgSK = null;
			try {
				byte sendData1[] = getVer1Request();
				InetAddress addr1 = InetAddress.getByName(SEARCH_ADDRESS);
				DatagramPacket protocol1packet = new DatagramPacket(sendData1,
						22, addr1, portV1);

				byte sendData3[] = getVer3Request();
				InetAddress addr3 = InetAddress.getByName(SEARCH_ADDRESS);
				DatagramPacket protocol3packet = new DatagramPacket(sendData3,
						30, addr3, portV3);

				byte sendData3V1Port[] = getVer3Request();
				InetAddress addr3V1Port = InetAddress
						.getByName(SEARCH_ADDRESS);
				DatagramPacket protocol3V1Portpacket = new DatagramPacket(
						sendData3V1Port, 30, addr3V1Port, portV1);

				// One socket sends all three probes, so every reply comes back to its port. The
				// 5000 ms timeout bounds each receive.
				dgSK = new DatagramSocket();
				dgSK.setSoTimeout(timeout);
				dgSK.setBroadcast(true);
				dgSK.send(protocol1packet);
				dgSK.send(protocol3packet);
				dgSK.send(protocol3V1Portpacket);

				// The loop ends once 5 s have passed since the start. It also ends when receive
				// waits 5 s with no reply: the timeout throws, lands in the catch below and
				// finishes the search normally.
				while (System.currentTimeMillis() - timebegin < timeout) {
					byte dataB[] = new byte[400];
					DatagramPacket dpReceive = new DatagramPacket(dataB,
							dataB.length);
					dgSK.receive(dpReceive);
					int startShift = -1;
					// Both accepted sizes carry 312 bytes after their header (334 - 22 and 342 -
					// 30). The header length equals the request size of the probe answered, and
					// replies of any other size are skipped.
					if (dpReceive.getLength() == 334) {
						startShift = 22;
					} else if (dpReceive.getLength() == 342) {
						startShift = 30;
					} else
						continue;

					// brand name
					int posBrandNameStart = startShift + 0;
					int posBrandNameEnd = startShift + 64;
					// model name
					int posModelNameStart = startShift + 128;
					int posModelNameEnd = startShift + 160;
					// camera name
					int posCameraNameStart = startShift + 204;
					int posCameraNameEnd = startShift + 268;
					// camera ip
					int posCameraIPStart = startShift + 268;
					int posCameraIPEnd = startShift + 268 + 4;
					// http port
					int posCameraPortStart = startShift + 272;
					int posCameraPortEnd = startShift + 272 + 2;

					byte modelB[] = Arrays.copyOfRange(dataB,
							posModelNameStart, posModelNameEnd);
					// trim drops padding at both ends, then split keeps only the text before the
					// first inner NUL. An all-padding field yields an empty string.
					String model = (new String(modelB)).trim().split(
							"\0")[0];

					byte nameB[] = Arrays.copyOfRange(dataB,
							posCameraNameStart, posCameraNameEnd);
					String name = (new String(nameB)).trim().split("\0")[0];

					// Masking with 0x0ff maps each signed byte to 0..255, so the bytes -64, -88,
					// 0, 20 print as 192.168.0.20.
					String addressStr = String
							.valueOf((dataB[posCameraIPStart] & 0x0ff));
					addressStr += ".";
					addressStr += String
							.valueOf((dataB[posCameraIPStart + 1] & 0x0ff));
					addressStr += ".";
					addressStr += String
							.valueOf((dataB[posCameraIPStart + 2] & 0x0ff));
					addressStr += ".";
					addressStr += String
							.valueOf((dataB[posCameraIPStart + 3] & 0x0ff));

					// The port is little-endian: bytes 0x90, 0x1F give 0x1F90 = 8080.
					int nPort = (dataB[posCameraPortStart] & 0xff)
							| ((dataB[posCameraPortStart + 1] & 0xff) << 8);

					if (!addressStr.contains("0.0.0.0")) {
						LogEx.i(
								TAG,
								String.format(Locale.US,
										"Found: name=%s, model=%s, ip=%s", name,
										model, addressStr));
						// The model only decides whether the reply is kept. When it is empty the
						// camera name stands in, and a reply with neither is dropped.
						String modelName = model;
						if (modelName.isEmpty())
							modelName = name;

						if (!modelName.equals("")) {
							HashMap<String, String> config = new HashMap<String, String>();
							config.put("Name", name);
							if (nPort == 80) {
								config.put("Address", addressStr);
							} else {
								config.put("Address", addressStr + ":" + nPort);
							}

							// HashMap equality compares entries, so a later reply with the same
							// name and address, such as one answering another probe, is not
							// published again.
							if (!_cachedConfigs.contains(config)) {
								_cachedConfigs.add(config);
								publishProgress(++index);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dgSK != null)
					dgSK.close();
			}

			return null;
		}

		// 最初掲示
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts, so the listener hears of
			// the begin and the multicast lock is held before any probe is sent.
			_cachedConfigs.clear();
			onBeginSearch();
		}

		// 動的追加
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread for each publishProgress, so _foundDevices and the listener
			// are only touched from that thread.
			onDeviceFound(_cachedConfigs.get(values[0]));
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Not called when the task is cancelled; clearFoundDevices releases the lock in that
			// case.
			onEndSearch();
		}
	}

	public DeviceFactory(WifiManager wifiManager) {
		_currentSearchTask = new DeviceSearchTask();
		_wifiManager = wifiManager;
	}

	/**
	 * Any lock left from an earlier search is released first, so this factory holds at most one
	 * lock at a time.
	 */
	private void allowMulticast() {
		if (_multicastLock != null) {
			_multicastLock.release();
			_multicastLock = null;
		}

		_multicastLock = _wifiManager
				.createMulticastLock("mydlink.multicast");
		_multicastLock.acquire();
	}

	/**
	 * Builds the 22-byte probe. Its size must match the length given to its DatagramPacket in
	 * doInBackground.
	 */
	private byte[] getVer1Request() {
		byte[] request = new byte[22];
		request[0] = (byte) 0xfd;
		request[1] = (byte) 0xfd;
		request[4] = (byte) 0xa1;
		request[6] = (byte) 255;
		request[7] = (byte) 255;
		request[8] = (byte) 255;
		request[9] = (byte) 255;
		request[10] = (byte) 255;
		request[11] = (byte) 255;
		request[18] = 0x01;
		return request;
	}

	private byte[] getVer3Request() {
		byte[] request = new byte[30];
		request[0] = (byte) 0xfd;
		request[1] = (byte) 0xfd;
		request[4] = (byte) 0xa1;
		request[6] = (byte) 255;
		request[7] = (byte) 255;
		request[8] = (byte) 255;
		request[9] = (byte) 255;
		request[10] = (byte) 255;
		request[11] = (byte) 255;
		request[18] = 0x03;
		request[22] = 91;
		request[23] = 44;
		request[24] = 122;
		request[25] = 87;
		request[26] = -48;
		request[27] = -63;
		request[28] = 9;
		// Bytes 22 to 29 end up holding the current time in milliseconds, most significant byte
		// first: i = 22 shifts by 56 bits and i = 29 by 0.
		long t = System.currentTimeMillis();
		for (int i = 22; i < 30; i++) {
			request[i] = (byte) (t >> (8 * (30 - i - 1)));
		}
		return request;
	}

	private static String nonNull(String src) {
		return src == null ? "" : src;
	}

	public static Properties ParseConfig(String configs) {
		Properties output = new Properties();
		String[] configPairs = configs.split(";");
		for (String config : configPairs) {
			String[] pairAry = config.split("=");
			if (pairAry.length == 2) {
				output.setProperty(pairAry[0], pairAry[1]);
			}
		}

		return output;
	}

	/**
	 * Produces the format ParseConfig reads back. Null fields become empty and so vanish when
	 * parsed, and values holding ';' or '=' do not read back intact.
	 */
	public static String GetConfigurationString(Device device) {
		String devconfig = "name=[name];type=[type];host=[host];uniqueid=[uniqueid]";

		return devconfig.replace("[name]", nonNull(device.getName())).replace(
				"[type]", nonNull(device.getType())).replace(
				"[host]", nonNull(device.getConnectionString())).replace(
				"[uniqueid]", nonNull(device.getUniqueId()));
	}

	private void onDeviceFound(HashMap<String, String> deviceConfig) {
		_foundDevices.add(deviceConfig);
		if (_devSearchListener != null) {
			_devSearchListener.deviceFound(this, deviceConfig);
		}
	}

	private void onBeginSearch() {
		if (_devSearchListener != null) {
			_devSearchListener.deviceSearchBegin(this, null);
		}
		allowMulticast();
	}

	private void onEndSearch() {
		if (_devSearchListener != null) {
			_devSearchListener.deviceSearchEnd(this, null);
		}
		_multicastLock.release();
	}

	/**
	 * Callbacks made on the UI thread. The sender is this factory; args is null for begin and end,
	 * and for deviceFound it is a HashMap with 'Name' and 'Address'.
	 */
	public static interface IDeviceSearchListener {
		void deviceSearchBegin(Object sender, Object args);

		void deviceSearchEnd(Object sender, Object args);

		void deviceFound(Object sender, Object args);
	}

	public void setDeviceSearchListener(IDeviceSearchListener listener) {
		_devSearchListener = listener;
	}

	/**
	 * Returns the live list, not a copy, so later searches and clearFoundDevices change what the
	 * caller holds.
	 */
	public List<HashMap<String, String>> getFoundDevices() {
		return _foundDevices;
	}

	public void find(String searchKey) {
		// A call while a search runs is ignored, and the current results stay.
		if (_currentSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
			_foundDevices.clear();
			// A task runs only once; a finished search is followed by a new one.
			if (_currentSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
				_currentSearchTask = new DeviceSearchTask();
			}
			_currentSearchTask.execute(searchKey);
		}
	}

	public void clearFoundDevices() {
		// A cancelled task skips onPostExecute, so the lock is released here. isHeld covers a lock
		// that onEndSearch already released.
		_currentSearchTask.cancel(true);
		_foundDevices.clear();

		if (_multicastLock != null && _multicastLock.isHeld()) {
			_multicastLock.release();
		}
	}

	/**
	 * Sends the reset request or requests listed for the type and maps the outcome to MSG_SUCCESS,
	 * MSG_REBOOTING, ERROR_RESETFAIL or ERROR_UNKNOWN.
	 */
	public int resetDevice(String host, String type) {
		int nRet = MSG_SUCCESS;

		if ("UNKNOWN".equals(type)) {
			// This model is unknown.
			return ERROR_UNKNOWN;
		} else if ("ISAPNVR".equals(type)) {
			return ERROR_UNKNOWN;
		} else {
			try {
				// Looks up the uppercased type. In the entry, index 3 is the path of the first
				// request, index 4 an optional second path, and index 2 a Boolean that turns
				// success into MSG_REBOOTING.
				Object[] configs = DLinkIPCameraDevice._mapping.get(type.toUpperCase());

				if (configs == null) {
					nRet = ERROR_UNKNOWN;
				} else {
					String url = "http://" + host
							+ configs[3].toString();
					HTTPRequestHelper httpHelper = new HTTPRequestHelper();
					// get() blocks the calling thread until the request finishes; a failed request
					// yields null.
					Properties prop = httpHelper.execute(url).get();

					Properties prop2 = null;
					if (!configs[4].toString().isEmpty()) {
						url = "http://" + host + configs[4].toString();
						httpHelper = new HTTPRequestHelper();
						prop2 = httpHelper.execute(url).get();
					}

					// With no first path only the bare host was requested, and success is reported
					// whatever came back.
					if (configs[3].toString().isEmpty()) {
						// no command url
						nRet = MSG_SUCCESS;
					} else {
						// Either response counts as success; only both being null means failure.
						if (prop == null && prop2 == null) {
							nRet = ERROR_RESETFAIL;
						} else {
							if ((Boolean) configs[2]) {
								// rebooting
								nRet = MSG_REBOOTING;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruptions and failures are only logged, and nRet keeps the value it held so
				// far.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		return nRet;
	}

	/**
	 * Probes up to three URLs in order, stopping at the first that answers. It returns a type
	 * string for createDevice, or 'UNKNOWN'.
	 */
	public String checkDeviceType(String destination) {
		String output = "UNKNOWN";

		String URL_INFO = "http://" + destination + "/common/info.cgi";
		HTTPRequestHelper httpHelper = new HTTPRequestHelper();
        Properties infoProp = null;

		try {
            infoProp = httpHelper.execute(URL_INFO).get();
            if (infoProp != null) {
                output = infoProp.getProperty("model");
                // A hw_version of 'B' adds a B suffix unless the model already contains one, so
                // model 'X100' with hw_version 'b' becomes 'X100B'.
                if(!output.contains("B") && infoProp.getProperty("hw_version", "").equalsIgnoreCase("B")) {
                    output += "B";
                }
            } else {
                // For Dynacolor 2060 series
                String i2060InfoPath = "http://" + destination + "/info.get?DeviceInfo";
                httpHelper = new HTTPRequestHelper();
                infoProp = httpHelper.execute(i2060InfoPath).get();
                if (infoProp != null) {
                    // Properties parsing splits the line '<p>MODEL_ID=[144]</p>' into key
                    // '<p>MODEL_ID' and value '[144]</p>', so the markup stays in both strings.
                    String i2060Property = infoProp.getProperty("<p>MODEL_ID");
                    if (i2060Property != null) {
                        if (i2060Property.equalsIgnoreCase("[144]</p>")) {
                            output = "DNR-2060-08P";
                        }
                    }
                } else {
                    // For iSap series
                    // iSap login test
                    String iSapInfoPath = "http://" + destination + "/cgi-bin/login?action=login";
                    HTTPRequestHelperWithAuth httpHelperWithAuth = new HTTPRequestHelperWithAuth();
                    infoProp = httpHelperWithAuth.execute(iSapInfoPath).get();
                    // A 200 reply with an empty body gives an empty, non-null Properties, the only
                    // result taken as this series.
                    if (infoProp.isEmpty()) {
                        output = "iSap-NVR";
                    }
                }
            }

	    } catch (Exception e) {
	    	// Any exception during the probes resets the answer to UNKNOWN.
	    	output = "UNKNOWN";
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Returns null for type UNKNOWN, and for ISAP-NVR when the synced device has no channels.
	 */
	public Device createDevice(String configs) {
		Device output = null;

		Properties prop = ParseConfig(configs);

		// The type is uppercased here, so the equalsIgnoreCase tests below match any input case. A
		// missing type becomes empty and falls through to the camera branch.
		String type = nonNull(prop.getProperty("type")).toUpperCase();
		String name = nonNull(prop.getProperty("name"));
		String host = nonNull(prop.getProperty("host"));
		boolean reset = nonNull(prop.getProperty("reset")).equalsIgnoreCase(
				"true");
		String uniqueId = nonNull(prop.getProperty("uniqueid"));

		if (!type.equals("UNKNOWN")) {
			if (type.equalsIgnoreCase("ISAP-NVR")) {
				output = new iSapNVRDevice();
			} else if(type.equalsIgnoreCase("DNR-2060-08P")) {
				output = new Dyna2060NVRDevice();
			} else if(type.equalsIgnoreCase("DNR-312L")) {
                output = new Appro312LDevice();
            } else if(type.equalsIgnoreCase("DNR-322L")) {
                output = new Appro322LDevice();
            } else if(type.equalsIgnoreCase("DNR-2020-04P")) {
                output = new Appro2020Device();
            } else {
				// For D-Link IP Camera ...
				output = new DLinkIPCameraDevice(type);
			}
		}

		if (output != null) {
			output.setType(type);
			output.setName(name);
			output.setConnectionString(host);

			if (reset) {
				output.setConfigString(host);
			}

			output.setUniqueId(uniqueId);

			// sync runs last so that it sees the type, name, host, config and id set above.
			output.sync();
		}

		if (type.equalsIgnoreCase("ISAP-NVR")) {
			if (output.getChannels().size() == 0) {
				output = null;
			}
		}

		return output;
	}
}
