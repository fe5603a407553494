/*
 * Holds the shared HTTP plumbing for these stream sources: constants for the live and playback
 * request formats and stream parsing, and helpers that send an authenticated GET and pick values
 * out of the reply. httpRequest builds the URL from the inherited host, port and credentials,
 * reads the body line by line and, when a key is given, hands the body to getDataInKey.
 * getStatusLine checks the first line of a raw response instead. Subclasses supply connect,
 * disconnect and the stream start and stop, and httpRequestAsync runs httpRequest through an
 * AsyncTask.
 */
package com.torrorel.model.sources.dnr.dlink;

import android.os.AsyncTask;
import android.util.Base64;

import com.jalsalor.utils.LogEx;
import com.torrorel.model.StreamSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public abstract class Appro312L_StreamSource extends StreamSource implements Runnable {
	
	
	public final static String TAG = "StreamSource";
	/**
	 * Equals 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	public static final int MAX_FRAME_SIZE = 2 * 1024 * 1024;
	public static final int BUFFER_SIZE = 4096;
	public static final int BUFFER_SIZE_FOR_HEADER = 4 * 1024;
	//	http packet format
	public static final String CRLF = "\r\n";
	/**
	 * CR LF CR LF as raw bytes, the blank line that ends an HTTP header block, so it can be
	 * matched in a byte buffer rather than a String.
	 */
	public static final byte[] CRLF_CRLF_LIVE = new byte[]{13, 10, 13, 10};
	/**
	 * A single CR LF as bytes, the end of one header line.
	 */
	public static final byte[] CRLF_LIVE = new byte[]{13, 10};
	//	GET string format
	public static final String 	HTTP_GET_PATTERN 	= "GET %s HTTP/1.1" + CRLF;
	public static final String		HEADER_HOST 		= "Host: %s" + CRLF;
	public static final String		HEADER_CONNECTION = "Connection: " + "keep-alive" + CRLF;
	public static final String		HEADER_USER_AGENT = "User-Agent: MyHttpClient 1.0" + CRLF;
	/**
	 * %s takes the live id. This form sends four comma-separated avdevid entries and the DNR312L
	 * form below sends nine.
	 */
	public static final String 	DEVICE_CONNECTION_URL_FORMAT					= "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1&profile=1";
	public static final String 	DEVICE_DNR312L_CONNECTION_URL_FORMAT	= "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1&profile=1";
	
	public static final String HTTP_REQUEST_FAIL = "Http Request Failed.";
	public static final String STATUS_ONLINE = "1";		// online
	public static final String STATUS_OFFLINE = "0";	// offline
	
	public static final String COMMAND_LIVE_GET_LIVE_ID = "live/getid";
	public static final String COMMAND_LIVE_GET_LIVE_ID_KEY = "id";
	public static final String COMMAND_LIVE_MAINTAIN_ID = "live/getid?id=%s";
	public static final String COMMAND_LOGIN = "config/login";
	public static final String COMMAND_LOGIN_KEY = "login";
	public static final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD = "config/manrecord";
	public static final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY = "record";
	public static final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS = "play/opstatus?id=%s";
	public static final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY = "playop";
	public static final String COMMAND_PLAYBACK_CHECK_RECORDING_CMD = "config/recmode";
	public static final String COMMAND_PLAYBACK_CHECK_RECORDING_KEY = "recmode";
	public static final String COMMAND_PLAYBACK_GET_DAY_LIST = "play/recdatelist?recyear=%s&recmonth=%s&avdevid=%s";
	public static final String COMMAND_PLAYBACK_GET_LIST_START_KEY = "start";
	public static final String COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY = "total";
	public static final String COMMAND_PLAYBACK_GET_MINUTE_LIST = "play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s";
	public static final String COMMAND_PLAYBACK_GET_PLAY_ID = "play/getid";
	public static final String COMMAND_PLAYBACK_GET_PLAY_ID_KEY = "id";
	public static final String COMMAND_PLAYBACK_MAINTAIN_ID = "play/getid?id=%d";
	public static final String COMMAND_PLAYBACK_PAUSE = "play/oppause?id=%s";
	public static final String COMMAND_PLAYBACK_PAUSE_KEY = "status";
	public static final String COMMAND_PLAYBACK_PLAY = "play/opplay?id=%s";
	public static final String COMMAND_PLAYBACK_PLAY_KEY = "status";
	public static final String COMMAND_PLAYBACK_PLAY_SPEED = "play/speed?id=%s&speed=%s";
	public static final String COMMAND_PLAYBACK_PLAY_SPEED_KEY = "speed";
	public static final String COMMAND_PLAYBACK_PLAY_TIME_JUMP = "play/timeslider?id=%s&mode=0&jumptime=%dd";
	public static final String COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY = "starttime";
	public static final String COMMAND_PLAYBACK_RECORDING_CMD = "config/manrecord?record=%d";
	public static final String COMMAND_PLAYBACK_SEARCH = "play/searchdata?id=%s&%s";
	public static final String COMMAND_PLAYBACK_SEARCH_CMD = "avdevids=%s&recstarttime=%s&recendtime=%s";
	public static final String COMMAND_PLAYBACK_STOP = "play/opstop?id=%s";
	public static final String COMMAND_PLAYBACK_STOP_KEY = "status";
	public static final String COMMAND_PLAYBACK_STREAM = "/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d";
	public static final int MAINTAIN_TIMER_INTERVAL = 8000;
	/**
	 * Tags for the three read stages: HTTP headers, then a payload header, then the payload.
	 */
	public static final int READ_TAG_HTTP_HEADERS = 0;
	public static final int READ_TAG_PAYLOAD_HEADER = 1;
	public static final int READ_TAG_PAYLOAD = 2;
	public static final int _TYPE_VIDEO = 0;
	public static final int _TYPE_AUDIO = 1;
	
	@Override
	public abstract void connect();
	@Override
	public abstract void disconnect();
	public abstract void startStream();
	public abstract void stopStream();

	/**
	 * Scans a reply made of name=value lines and returns the value of the first line whose name
	 * matches the key, or null when no line matches or the encoding is unsupported.
	 */
	public String getDataInKey(String data, String key) {
		String res = null;
		try {
			String res_raw = new String(data.getBytes(), "UTF-8");
			String[] tokens = res_raw.split(Appro312L_StreamSource.CRLF);
			for(String s : tokens) {
				// A line with no '=' or with more than one '=' splits into a length other than 2
				// and is skipped.
				String[] sublist = s.split("=");
				// Only the name is lowercased, so the key must be passed in lowercase. The match
				// is a substring test: key "id" also matches a line named "avdevid" if that line
				// comes first.
				if(sublist.length == 2 && sublist[0].toLowerCase().contains(key)) {
					res = sublist[1];
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Returns the three space-separated parts of the first line when it looks like an HTTP/1.x
	 * status line, otherwise null.
	 */
	public String[] getStatusLine(byte[] response) {
		String[] res = null;
		try {
			res = new String(response,"UTF-8").split(Appro312L_StreamSource.CRLF)[0].split(" ");
			// "HTTP/1.1 200 OK" gives three parts and is returned. "HTTP/1.1 404 Not Found" gives
			// four parts and yields null.
			if (res.length == 3 && (res[0].toUpperCase().contains("HTTP/1.")))
				return res;
			res = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Sends a GET for comm with Basic authentication and returns the whole body, one value from it
	 * when key is non-null, or HTTP_REQUEST_FAIL.
	 */
	public String httpRequest(String host, int port, String comm, String key) {
		// construct input http get url & userinfo
		String strURL = String.format(Locale.US, "http://%s:%d/%s", host, port, comm);
		String strUserInfo = String.format(Locale.US, "%s:%s", _userName, _password);
		String strResponse = "";
		LogEx.i(TAG, "httpRequest: " + strURL);
			

			URL url;
			try {
			
				url = new URL(strURL);
				
				// Create HttpURLConnection
				HttpURLConnection conn;
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(30000); //milliseconds
				conn.setConnectTimeout(30000); // milliseconds
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				// NO_WRAP keeps the Base64 credentials on one line, since a line break inside a
				// header value would break the header.
				conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(strUserInfo.getBytes(), Base64.NO_WRAP));
				
				// Connect
				conn.connect();
				String sTemp = String.format(Locale.US, "[%s][%s]", strURL, _userName);
				LogEx.i(TAG, sTemp);
				
				// handling response
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					BufferedReader br = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
					String strLine = null;
					// readLine drops line terminators, so CRLF is added back after each line.
					// getDataInKey relies on it to split lines.
					while( (strLine = br.readLine()) != null) {
						strResponse += strLine;
						strResponse += CRLF;
					}
					br.close();
				}else {
					sTemp = String.format(Locale.US, "(%d) %s", conn.getResponseCode(), conn.getResponseMessage());
					LogEx.i(TAG, sTemp);
					return HTTP_REQUEST_FAIL;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
		// Exceptions above leave strResponse empty, so they also end as HTTP_REQUEST_FAIL. A 200
		// reply with an empty body does the same. With a key, the result can be null when the key
		// is absent.
		return (strResponse.isEmpty() ? 
			HTTP_REQUEST_FAIL : (key != null ? getDataInKey(strResponse,key) : strResponse));
	}
	
	
	 
	
	/**
	 * Runs httpRequest off the caller's thread with no key and discards the reply. Callers that
	 * need completion call get() on the task.
	 */
	public class httpRequestAsync extends AsyncTask<String, Integer,Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Expects params in the order host, port as a decimal string, command. A non-numeric
			// port throws NumberFormatException.
			httpRequest(params[0],Integer.valueOf(params[1]),params[2],null);
			return null;
		}
		
	}
	 
}
