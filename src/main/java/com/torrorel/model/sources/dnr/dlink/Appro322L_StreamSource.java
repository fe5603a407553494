/*
 * Abstract base for a source that talks to a device over HTTP. Subclasses implement connecting,
 * disconnecting and starting or stopping the stream, and format the request paths and header
 * templates declared here with String.format. httpRequest sends an authenticated GET built from a
 * host, a port and a command path. It returns either the whole text body or, when given a key, the
 * value that getDataInKey pulls from one key=value line. httpRequestAsync runs that same call off
 * the calling thread, and getStatusLine checks whether the first line of raw bytes is an HTTP
 * status line.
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

public abstract class Appro322L_StreamSource extends StreamSource implements Runnable {
	public static final String TAG = "StreamSource";

	/**
	 * Each raw request template ends in CRLF, so concatenating them builds an HTTP/1.1 request
	 * head; HTTP_GET_PATTERN takes the path and HEADER_HOST takes the host.
	 */
	public static final String HTTP_GET_PATTERN = "GET %s HTTP/1.1\r\n";
	public static final String HEADER_HOST = "Host: %s\r\n";
	public static final String HEADER_USER_AGENT = "User-Agent: MyHttpClient 1.0\r\n";
	public static final String HEADER_CONNECTION = "Connection: keep-alive\r\n";

	public static final String COMMAND_LOGIN = "config/login";
	public static final String COMMAND_LOGIN_KEY = "login";
	/**
	 * Both live paths take the id returned for COMMAND_LIVE_GET_LIVE_ID; the DNR322L variant lists
	 * sixteen avdevid entries instead of four.
	 */
	public static final String DEVICE_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1&profile=1";
	public static final String DEVICE_DNR322L_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1&profile=1";

	public static final String COMMAND_LIVE_GET_LIVE_ID		= "live/getid";
	public static final String COMMAND_LIVE_GET_LIVE_ID_KEY	= "id";
	public static final String COMMAND_LIVE_MAINTAIN_ID		= "live/getid?id=%s";

	public static final String COMMAND_PLAYBACK_GET_DAY_LIST = "play/recdatelist?recyear=%s&recmonth=%s&avdevid=%s";
	public static final String COMMAND_PLAYBACK_GET_MINUTE_LIST = "play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s";
	public static final String COMMAND_PLAYBACK_GET_PLAY_ID = "play/getid";
	public static final String COMMAND_PLAYBACK_GET_PLAY_ID_KEY = "id";
	public static final String COMMAND_PLAYBACK_GET_LIST_START_KEY = "start";
	public static final String COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY = "total";
	public static final String COMMAND_PLAYBACK_MAINTAIN_ID = "play/getid?id=%d";
	
	public static final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD = "config/manrecord";
	public static final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY = "record";
	public static final String COMMAND_PLAYBACK_CHECK_RECORDING_CMD = "config/recmode";
	public static final String COMMAND_PLAYBACK_CHECK_RECORDING_KEY = "recmode";
	public static final String COMMAND_PLAYBACK_PLAY = "play/opplay?id=%s";
	public static final String COMMAND_PLAYBACK_PAUSE = "play/oppause?id=%s";
	public static final String COMMAND_PLAYBACK_STOP = "play/opstop?id=%s";
	public static final String COMMAND_PLAYBACK_PLAY_KEY = "status";
	public static final String COMMAND_PLAYBACK_PAUSE_KEY = "status";
	public static final String COMMAND_PLAYBACK_STOP_KEY = "status";
	public static final String COMMAND_PLAYBACK_PLAY_SPEED = "play/speed?id=%s&speed=%s";
	public static final String COMMAND_PLAYBACK_PLAY_SPEED_KEY = "speed";
	public static final String COMMAND_PLAYBACK_PLAY_TIME_JUMP = "play/timeslider?id=%s&mode=0&jumptime=%dd";
	public static final String COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY = "starttime";
	public static final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS = "play/opstatus?id=%s";
	public static final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY = "playop";
	public static final String COMMAND_PLAYBACK_STREAM = "/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d";
	public static final String COMMAND_PLAYBACK_RECORDING_CMD = "config/manrecord?record=%d";
	public static final String COMMAND_PLAYBACK_SEARCH = "play/searchdata?id=%s&%s";
	public static final String COMMAND_PLAYBACK_SEARCH_CMD = "avdevids=%s&recstarttime=%s&recendtime=%s";

	public static final String STATUS_OFFLINE = "0";
	public static final String STATUS_ONLINE = "1";
	/**
	 * httpRequest returns this as an ordinary string on a non-200 status or an empty body, so
	 * callers must compare against this value rather than test for null.
	 */
	public static final String HTTP_REQUEST_FAIL = "Http Request Failed.";
	
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	public static final int MAX_FRAME_SIZE = 2 * 1024 * 1024;
	public static final int MAINTAIN_TIMER_INTERVAL = 8000;
	// initialize buffer
	public static final int BUFFER_SIZE_FOR_HEADER = 4096;
	public static final int BUFFER_SIZE = 4096;

	// for defining CRLF_CRLF
	public static final byte[] CRLF_CRLF_LIVE = {0x0D/* CR */, 0x0A/* LF */, 0x0D/* CR */, 0x0A/* LF */};
	public static final byte[] CRLF_LIVE = {0x0D/* CR */, 0x0A/* LF */};

	// for set/get read tag
	public static final int READ_TAG_HTTP_HEADERS = 0;
	public static final int READ_TAG_PAYLOAD_HEADER = 1;
	public static final int READ_TAG_PAYLOAD = 2;

	public static final String CRLF = "\r\n";

	// 0: Video, 1: Audio
	public static final int _TYPE_VIDEO = 0;
	public static final int _TYPE_AUDIO = 1;

	/**
	 * The result is discarded, and the body is always requested whole because the key passed is
	 * null.
	 */
	public class httpRequestAsync extends AsyncTask<String, Integer, Void> {

		/**
		 * Expects params in the order host, port, command; Integer.valueOf throws
		 * NumberFormatException when params[1] is not a decimal number, and fewer than three
		 * params throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// 0:ip, 1:port, 2:command
			httpRequest(params[0], Integer.valueOf(params[1]), params[2], null);
			return null;
		}
	}

	/**
	 * Splits the text on CRLF and returns the value of the first line that has exactly one '=' and
	 * whose lowercased name contains key, or null if no line matches. key itself is not
	 * lowercased, so it must be given in lowercase to match. Example: "status=1\r\nspeed=2000"
	 * with key "speed" returns "2000", while a line "a=b=c" is skipped because it splits into
	 * three parts. Because contains is used, key "id" also matches a name such as "avdevid".
	 */
	public String getDataInKey(String data, String key) {
		String[] tokens;
		try {
			tokens = new String(data.getBytes(), "UTF-8").split(CRLF);
			for(String s : tokens) {
				String[] subTokens = s.split("=");
				if(subTokens.length == 2) {
					String comp = subTokens[0].toLowerCase();
					if(comp.contains(key))
						return subTokens[1];
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * "HTTP/1.1 200 OK" gives {"HTTP/1.1","200","OK"}, but "HTTP/1.1 404 Not Found" splits into
	 * four parts and yields null, as does any first line whose first part lacks "HTTP/1.".
	 */
	public String[] getStatusLine(byte[] data) {
		String[] tokens = null;
		try {
			tokens = new String(data, "UTF-8").split(CRLF)[0/* the first line */].split(" ");
			if (tokens.length == 3 && tokens[0].toUpperCase().contains("HTTP/1."))
				return tokens;
			tokens = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tokens;
	}

	public abstract void startStream();

	public abstract void stopStream();

	@Override
	public abstract void connect();

	@Override
	public abstract void disconnect();

	public String httpRequest(String host, int port, String comm, String key) {
	    String strURL  = String.format(Locale.US, "http://%s:%d/%s", host, port, comm);
	    String strUserInfo = String.format(Locale.US, "%s:%s", _userName, _password);
	    String strResponse = "";
		LogEx.i(TAG, "httpRequest: " + strURL);
	    try {
	        URL url = new URL(strURL);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(30000);
	        conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
	        // NO_WRAP keeps the Base64 value on one line; a line break inside the header value
	        // would break the request.
	        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(strUserInfo.getBytes(), Base64.NO_WRAP));
	        	        
	        conn.connect();
	        String msg = String.format(Locale.US, "[%s][%s]", strURL, _userName);
		    LogEx.i(TAG, msg);

	        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {		// 200
	        	msg = String.format(Locale.US, "(%d) %s", conn.getResponseCode(), conn.getResponseMessage());
			    LogEx.i(TAG, msg);
	        	return HTTP_REQUEST_FAIL;
	        }
	        
	        // readLine strips line endings, so each line is re-terminated with CRLF, which is the
	        // separator getDataInKey splits on.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	        while(true) {
	        	String line = reader.readLine();
	      	    if(line == null) break;
	      	    strResponse += line;
	      	    strResponse += CRLF;
	        }
	        reader.close();
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    // Caught exceptions leave strResponse empty, so this check also turns I/O failures into
	    // HTTP_REQUEST_FAIL.
	    if(strResponse.isEmpty()) return HTTP_REQUEST_FAIL;

	    return (key != null) ? getDataInKey(strResponse, key) : strResponse;
	}
}
