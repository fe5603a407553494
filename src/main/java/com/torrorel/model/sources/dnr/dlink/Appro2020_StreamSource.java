/*
 * Base for stream sources that talk to a recorder over HTTP. It holds the URL templates for live,
 * playback and config commands, the reply key names, and the framing constants for reading a raw
 * stream. httpRequest sends an authenticated GET for a command and gathers the reply as
 * CRLF-joined lines, and it can pull one value out of that reply through getDataInKey.
 * getStatusLine checks the first line of a raw response. Subclasses supply the connection and
 * streaming lifecycle, and the run loop required by Runnable.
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

public abstract class Appro2020_StreamSource extends StreamSource implements Runnable{

    static public final String TAG = "StreamSource";

    static public final String DEVICE_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1&profile=1";
    static public final String DEVICE_DNR2020_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1&profile=1";

    static public final String CRLF = "\r\n";

    // Connect Command
    static public final String HTTP_GET_PATTERN = "GET %s HTTP/1.1" + CRLF;
    /**
     * Each header line already ends in CRLF, so the lines can be joined straight after the line
     * built from HTTP_GET_PATTERN.
     */
    static public final String HEADER_USER_AGENT = "User-Agent: MyHttpClient 1.0" + CRLF;
    static public final String HEADER_CONNECTION = "Connection: keep-alive" + CRLF;
    static public final String HEADER_HOST = "Host: %s" + CRLF;


    /**
     * Command paths carry no leading slash because httpRequest inserts one between host:port and
     * the command; each *_KEY constant is the strKey used to read that command's reply.
     */
    static public final String COMMAND_LOGIN = "config/login";
    static public final String COMMAND_LOGIN_KEY = "login";

    static public final String COMMAND_LIVE_GET_LIVE_ID = "live/getid";
    static public final String COMMAND_LIVE_GET_LIVE_ID_KEY = "id";

    static public final String COMMAND_LIVE_MAINTAIN_ID = "live/getid?id=%s";

    static public final String COMMAND_PLAYBACK_RECORDING_CMD = "config/manrecord?record=%d";
    static public final String COMMAND_PLAYBACK_CHECK_RECORDING_CMD = "config/recmode";
    static public final String COMMAND_PLAYBACK_CHECK_RECORDING_KEY = "recmode";

    static public final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD = "config/manrecord";
    static public final String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY = "record";

    static public final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS = "play/opstatus?id=%s";
    static public final String COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY = "playop";

    static public final String COMMAND_PLAYBACK_GET_DAY_LIST = "play/recdatelist?recyear=%s&recmonth=%s&avdevid=%s";

    static public final String COMMAND_PLAYBACK_GET_MINUTE_LIST = "play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s";
    static public final String COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY = "total";
    static public final String COMMAND_PLAYBACK_GET_LIST_START_KEY = "start";

    static public final String COMMAND_PLAYBACK_GET_PLAY_ID = "play/getid";
    static public final String COMMAND_PLAYBACK_GET_PLAY_ID_KEY = "id";

    static public final String COMMAND_PLAYBACK_MAINTAIN_ID = "play/getid?id=%d";

    /**
     * Query fragment that fills the second %s of COMMAND_PLAYBACK_SEARCH.
     */
    static public final String COMMAND_PLAYBACK_SEARCH_CMD = "avdevids=%s&recstarttime=%s&recendtime=%s";

    static public final String COMMAND_PLAYBACK_SEARCH = "play/searchdata?id=%s&%s";

    static public final String COMMAND_PLAYBACK_PLAY = "play/opplay?id=%s";
    static public final String COMMAND_PLAYBACK_PLAY_KEY = "status";

    static public final String COMMAND_PLAYBACK_PAUSE = "play/oppause?id=%s";
    static public final String COMMAND_PLAYBACK_PAUSE_KEY = "status";

    static public final String COMMAND_PLAYBACK_STOP = "play/opstop?id=%s";
    static public final String COMMAND_PLAYBACK_STOP_KEY = "status";

    static public final String COMMAND_PLAYBACK_PLAY_SPEED = "play/speed?id=%s&speed=%s";
    static public final String COMMAND_PLAYBACK_PLAY_SPEED_KEY = "speed";

    static public final String COMMAND_PLAYBACK_PLAY_TIME_JUMP = "play/timeslider?id=%s&mode=0&jumptime=%dd";
    static public final String COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY = "starttime";

    /**
     * Starts with '/', as the live stream paths do, so it is a full request path rather than a
     * command for httpRequest.
     */
    static public final String COMMAND_PLAYBACK_STREAM = "/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d";

    static public final String STATUS_ONLINE = "1";
    static public final String STATUS_OFFLINE = "0";
    /**
     * Returned in place of a reply body; callers detect failure by comparing against this exact
     * string.
     */
    static public final String HTTP_REQUEST_FAIL = "Http Request Failed.";

    // For DLink 2020 Series
    public static final byte[] CRLF_CRLF_LIVE = { '\r', '\n', '\r', '\n' };
    public static final byte[] CRLF_LIVE = {'\r', '\n' };
    /**
     * The three READ_TAG values name the successive stages of reading a stream: HTTP headers, then
     * a payload header, then the payload itself.
     */
    public static final int BUFFER_SIZE_FOR_HEADER = 4096;
    public static final int READ_TAG_HTTP_HEADERS = 0;
    public static final int READ_TAG_PAYLOAD_HEADER = 1;
    public static final int READ_TAG_PAYLOAD = 2;
    /**
     * 2097152 bytes is 2 * 1024 * 1024, i.e. 2 MiB.
     */
    public static final int MAX_FRAME_SIZE = 2097152;
    public static final int BUFFER_SIZE = 4096;

    public static final int MAINTAIN_TIMER_INTERVAL = 8000;

    public static final int _TYPE_VIDEO = 0;
    public static final int _TYPE_AUDIO = 1;

    public abstract void connect();
    public abstract void disconnect();
    public abstract void startStream();
    public abstract void stopStream();


    /**
     * Returns the text after '=' on the first CRLF-separated line whose lowercased name contains
     * key, or null if no line matches. Lines that do not split into exactly two parts are skipped,
     * such as "flag", "a=b=c" or "name=" (split drops the trailing empty part). Matching is by
     * substring, so for data "avdevid=3\r\nid=7" the key "id" returns "3". key itself is not
     * lowercased, so a key with capitals never matches.
     */
    public String getDataInKey(String data, String key) {
        String result = null;
        try {
            String[] tokens = new String(data.getBytes(), "UTF-8").split(CRLF);
            for (String s : tokens) {
                String comp;
                String[] subTokens = s.split("=");
                if (subTokens.length != 2)
                    continue;
                comp = subTokens[0].toLowerCase();
                if (!comp.contains(key))
                    continue;
                result = subTokens[1];
                break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first line split on single spaces, or null. The line must have exactly three
     * tokens and a first token containing "HTTP/1.". "HTTP/1.1 200 OK" gives
     * {"HTTP/1.1","200","OK"}. "HTTP/1.1 404 Not Found" has four tokens and gives null.
     */
    public String[] getStatusLine(byte[] data) {
        String[] tokens = null;
        try {
            tokens = new String(data, "UTF-8").split(CRLF)[0].split(" ");
            if (tokens.length != 3 || !tokens[0].toUpperCase().contains("HTTP/1.")) {
                tokens = null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tokens;
    }

    /**
     * Runs httpRequest on an AsyncTask worker and drops the reply. params must be host, port as a
     * decimal string, and command, in that order.
     */
    public class httpRequestAsync extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String strHost = params[0];
            // A non-numeric port throws NumberFormatException here, before any request is sent.
            int nPort = Integer.valueOf(params[1]);
            String strCommand = params[2];

            httpRequest(strHost, nPort, strCommand, null);
            return null;
        }

    }

    /**
     * On HTTP 200 it returns the whole body, or only the value for strKey when one is given. That
     * value is null when the key is absent. Any other status code, an exception, or an empty body
     * yields HTTP_REQUEST_FAIL.
     */
    public String httpRequest(String strHost, int nPort, String strCommand, String strKey) {
        String strResponse = "";
        String strURL = String.format(Locale.US, "http://%s:%d/%s", strHost, nPort, strCommand);
        // _userName and _password are joined as "user:pass" and Base64-encoded below to form the
        // Basic Authorization header.
        String strUserInfo = String.format(Locale.US, "%s:%s", _userName, _password);
        LogEx.i(TAG, "httpRequest: " + strURL);
        try {
            String msg;
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 30 seconds; a timeout lands in the IOException
            // branch.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // Basic authentication header
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(strUserInfo.getBytes(), Base64.NO_WRAP));
            conn.connect();
            //DEBUG
            msg = String.format(Locale.US, "[%s][%s]", strURL, _userName);
            LogEx.i(TAG, msg);


            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // readLine strips line endings, so CRLF is re-added after every line; this lets
                // getDataInKey split on CRLF whatever the server sent.
                while (true) {
                    String inputLine = in.readLine();
                    if (inputLine == null)
                        break;
                    strResponse += inputLine;
                    strResponse += CRLF;
                }
                in.close();
            } else {
                msg = String.format(Locale.US, "(%d) %s", conn.getResponseCode(), conn.getResponseMessage());
                LogEx.i(TAG, msg);
                return HTTP_REQUEST_FAIL;
            }

        } catch (MalformedURLException e) {
            // The exception is only printed; strResponse keeps what was read before it, and if
            // that is nothing the check below turns it into the failure marker.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A 200 reply with no body is reported the same way as a failed request.
        if (strResponse.isEmpty()) {
            strResponse = HTTP_REQUEST_FAIL;
        } else if (strKey != null) {
            strResponse = getDataInKey(strResponse, strKey);
        }
        return strResponse;
    }

}
