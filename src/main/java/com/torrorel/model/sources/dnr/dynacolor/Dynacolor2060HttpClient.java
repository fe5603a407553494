/*
 * Streams live video from a DVR over raw HTTP on an AsyncSocket by reconnecting through three
 * stages, with one connection for each. The first unauthenticated GET of the login path expects a
 * 401 whose WWW-Authenticate challenge is saved. A second connection answers it with Digest
 * credentials and pulls a thread ID out of the `<p>ID=...[id]` body. A third connection requests
 * the media path with that ID and parses the binary stream into frames for the listener. Two
 * counters, _authStage across connections and the read and write tags within one, steer the socket
 * callbacks, so the order of those callbacks is what moves the client forward.
 */
package com.torrorel.model.sources.dnr.dynacolor;

import android.util.Base64;

import com.jalsalor.utils.AsyncSocket;
import com.jalsalor.utils.ByteArrayBufferEx;
import com.jalsalor.utils.LogEx;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.sources.OnSocketListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * The read and write tags reuse the _PLAYBACK_ constants as plain state numbers. didWriteData
 * turns the tag of the request just sent into the read tag that didReadData dispatches on.
 */
public class Dynacolor2060HttpClient implements OnSocketListener {

	/*	데이타 FIFO	*/
	public transient IStreamSourceListener _listener = null;
	/**
	 * Holds all unparsed received bytes. Every state trims consumed bytes by copying the remainder
	 * out and back in, so index 0 is always the next unparsed byte.
	 */
	public ByteArrayBufferEx _ringBuff = new ByteArrayBufferEx(512 * 1024);
	/**
	 * The didReadData state: START means media headers, PAUSE means the frame header, FF means the
	 * video payload, RESUME means discard, RF means the challenge response and STOP means the
	 * login response.
	 */
	private int _readTag;
	/**
	 * Set by doGet just before a write and read by didWriteData to choose the next read tag.
	 */
	private int _writeTag;
	/**
	 * Payload length of the frame being accumulated in the FF state, compared against
	 * _ringBuff.length().
	 */
	public long _payloadSize = 0;
	
	static {
		// Loads the library behind ParseT and ParsePES when the class initialises, before any
		// frame can be parsed.
		System.loadLibrary("ParserInterface");
	}
	
	public void setListenr(IStreamSourceListener l) {
		_listener = l;
	}
	
	private int contentType;
	private boolean _isStopped;
	private String _clientId;
	private String _host;
	private int _port;
	private String _path;
	private String _userName;
	private String _passWord;
	private int timeoutCounter;
	private AsyncSocket _socket;
	/**
	 * Connection stage: 1 on the first connect, 2 after a 401, 3 while connecting for Digest
	 * login, 4 after the thread ID is read, 5 while connecting for media, and 0 when stopped or
	 * failed.
	 */
	private int _authStage;
    byte[] _theader; 
    public static int THEADER_BASIC_SIZE = 0;
    public static int THEADER_BASIC_AUDIO = 0;
    public static int THEADER_BASIC_CHANNEL = 1;
    
    public static int THEADER_EXTRA_SUPEREXTRASIZE = 1;
    public static final int SIZE_OF_THEADER = 32;
    public static final int SIZE_OF_TPESHEADER = 32;
    byte[] _tpesheader;
    byte _retTpesheaderFormatId;
	/**
	 * Output slots filled by ParseT: the byte at index 0 is tested as the audio flag and the byte
	 * at index 1 is passed on as the channel.
	 */
	byte[] _retTheaderBytes = new byte[2];
	/**
	 * Output slots filled by ParseT: index 0 is the byte-swapped record size and index 1 is the
	 * byte-swapped extra-block size.
	 */
	long[] _retTheaderLongs = new long[2];
	public static final byte[] CRLF_CRLF = { '\r', '\n', '\r', '\n' };
	public static final byte[] CR_LF = { '\r', '\n' };
	public static final String CRLF = "\r\n";
	
	private static final int _PLAYBACK_START = 0;
	private static final int _PLAYBACK_PAUSE = 1;
	private static final int _PLAYBACK_RESUME = 2;
	private static final int _PLAYBACK_FF = 3;
	private static final int _PLAYBACK_RF = 4;
	private static final int _PLAYBACK_STOP = 5;

	private static final String DYNA_HTTP_GET_PATTERN = "GET %s HTTP/1.0\r\n";
	private static final String DYNA_HEADER_HOST = "Host: %s\r\n";
	private static final String DYNA_HEADER_AUTH = "Authorization:%s\r\n";
	private static final String DYNA_HEADER_NO_CACHE = "Cache-Control: no-cache\r\n";
	private static final String DYNA_HEADER_CONNECTION_CONNECTION_CLOSE = "Connection: close\r\n";
	private static final String DYNA_HEADER_CONNECTION_KEEP_ALIVE = "Connection: Keep-Alive\r\n";
	private static final String DYNA_HEADER_USER_AGENT = "User-Agent: MyHttpClient 1.0\r\n";
	private static final String DYNA_HEADER_CONTENT_LENGTH = "content=length";
	private static final String DYNA_HEADER_CONTENT_TYPE = "content-type";

	private static final String _DYNA_LOGIN_PATH = "/auth/login";
    /**
     * The %s is replaced by _Thread_ID, so this request is only meaningful after the login stage
     * has stored an ID.
     */
    private static final String _DYNA_MEDIA_PATH = "/video.vdo?action=live&ch1=1&ch2=1&ch3=1&ch4=1&ch5=1&ch6=1&ch7=1&ch8=1&THREAD_ID=%s";
    private static final String _DYNA_LOGOUT_PATH = "/Forcekick.set?ITSELF&THREAD_ID=%s";

	private boolean _gotAuthResHeader;
	private String digestHeaderData;
	
	public Dynacolor2060HttpClient() {
	}

	/**
	 * Must run before start(). A port of -1 selects 80, and clearing the buffer drops bytes left
	 * from an earlier session.
	 */
	public void initWithHostInfo(String host, int port, String userName, String passWord) {
		_host = host;
		_port = (port == -1) ? 80 : port;
		_userName = userName;
		_passWord = passWord;
		_ringBuff.clearData();
	}
	
	private void setReadTag(int newTag) {
		_readTag = newTag;
	}
	
	private int getReadTag() {
		return _readTag;
	}
	
	private void setWriteTag (int newTag) {
		_writeTag = newTag;
	}
	
	private int getWriteTag() {
		return _writeTag;
	}

	/**
	 * Does nothing while a socket exists. connectToHost returns a result after up to 15000 ms, so
	 * it runs on its own thread, and the sequence continues from didConnectToHost.
	 */
	public void start() {
		if (_socket == null) {
			_socket = new AsyncSocket();
			_socket.setListener(this);
			_authStage = 1; 
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (_socket != null) {
						if (!_socket.connectToHost(_host, _port, 15000)) {
							try {
								Thread.sleep(100); 
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
	
	public void startPlayback(int type, String startTime, String endTime) {
	
	
	}
	
	public void stopPlayback(int type) {

	}

	public void pausePlayback(int type) {
		
	}
	
	public void resumePlayback(int type) {
		
	}
	
	public String ffPlayback(int type) {

		return null;
	}
	
	public String rfPlayback(int type) {
		
		return null;
	}

	/**
	 * A connected socket is disconnected, which leads to onSocketDidDisconnect. An unconnected one
	 * only has this object removed as its listener. Resetting _authStage to 0 keeps a later
	 * disconnect callback from starting another reconnect.
	 */
	public void stop() {
		if (_socket != null) {
			if (_socket.isConnected()) {
				_socket.disconnect();	
			} else {
				_socket.setListener(null); 
			}
			_socket = null;
		}
		_authStage = 0;
		
	}
	
	
	/**
	 * Returns the MD5 of the string as 32 lowercase hex characters, padding each byte to two
	 * digits (0x0a becomes "0a"). The bytes hashed come from getBytes() in the platform default
	 * charset. An unavailable algorithm yields "".
	 */
	private static final String MD5(final String s) {
	    try {
	    	String fixedInput = null;
	
	        try {
	            fixedInput = new String(s.getBytes("UTF-8"), "UTF-8");
	        } catch ( UnsupportedEncodingException e ) {
	            e.printStackTrace();
	        }

	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(fixedInput.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    	return "";
	    }
	}
	
	/**
	 * Splits on ", ", finds the part whose name equals key ignoring case, and returns the text
	 * between its first two double quotes. For `nonce="abc"` it returns abc. An unquoted value
	 * such as nc=00000001, or an unclosed quote, gives null.
	 */
	private String getDataInDigestHeader(String digestHeaderData, String key) {
		String[] auth_content = digestHeaderData.split(", ");
        for (String contect : auth_content) {
        	String[] contentParts = contect.split("=", 2);
            if (contentParts.length == 2) {
            	if (contentParts[0].equalsIgnoreCase(key)) {
            		String temp = contentParts[1];
            		if (temp != null) {
            			boolean get1stMark = false;
            			String sztemp = "";
            			for (int i = 0; i < temp.length(); i++) {
            				if (!get1stMark) {
            					if (temp.charAt(i) == '\"') {
            						get1stMark = true;
            					}
            				} else {
            					if (temp.charAt(i) == '\"') {
            						return sztemp;
            					} else {
            						sztemp += temp.charAt(i);
            					}
            				}
            			}
            		}
            	}
            }
        }
        return null;
	}
	
	/**
	 * Performs the same quoted-value extraction but looks only inside www-authenticate header
	 * lines. The first part of such a line reads `Digest realm="..."`, which is why callers pass
	 * "Digest realm" as the key to get the realm.
	 */
	private String getWWWAuthDataInKey(String data, String key) {
		String[] headers = data.split(CRLF);
	
		if (headers.length > 0) {
			for (String line : headers) {
				// A header line whose value itself contains ": " splits into more than two parts
				// and is skipped.
				String[] headerComp = line.split(": ");
				if (headerComp.length == 2) {
					if ("www-authenticate".equalsIgnoreCase(headerComp[0])) {
						String[] auth_content = headerComp[1].split(", ");
				        for (String contect : auth_content) {
				        	String[] contentParts = contect.split("=", 2);
				            if (contentParts.length == 2) {
				            	if (contentParts[0].equalsIgnoreCase(key)) {
				            		String temp = contentParts[1];
				            		if (temp != null) {
				            			boolean get1stMark = false;
				            			String sztemp = "";
				            			for (int i = 0; i < temp.length(); i++) {
				            				if (!get1stMark) {
				            					if (temp.charAt(i) == '\"') {
				            						get1stMark = true;
				            					}
				            				} else {
				            					if (temp.charAt(i) == '\"') {
				            						return sztemp;
				            					} else {
				            						sztemp += temp.charAt(i);
				            					}
				            				}
				            			}
				            		}
				            	}
				            }
				        }
					}
				}
			}		
		} else {
			return null; 
		}
        return null;
	}
	
	/**
	 * Sends the logout path for the current _Thread_ID as a blocking POST with Basic credentials
	 * and ignores the response text.
	 */
	private void doLogout() {
		String loutPath = String.format(_DYNA_LOGOUT_PATH, _Thread_ID);	
		String urlString = String.format(Locale.US, "http://%s:%d%s", _host, _port, loutPath);
		httpPostRequest(urlString, _userName, _passWord, null); 
	}
	
	/**
	 * Writes one request on the current socket, setting the write tag before writing so that
	 * didWriteData knows which read state comes next. An authType with no branch writes nothing
	 * and only sleeps.
	 */
	private void doGet(int authType, String digestHeaderData) {
		if (authType == 1) {
			String getLine = String.format(DYNA_HTTP_GET_PATTERN, _DYNA_LOGIN_PATH);
			_socket.writeData(getLine);	

			String hostHeader = String.format(DYNA_HEADER_HOST, _DYNA_LOGIN_PATH);

			String authHeader = null;
            if (_userName != null && _passWord != null) {
                String authString = String.format( Locale.US, "%s:%s", _userName, _passWord);
                String authedString = Base64.encodeToString( authString.getBytes(), Base64.NO_WRAP);
                String value = "Basic " + authedString; 
                authHeader = String.format(DYNA_HEADER_AUTH, value);
            } 
	        
	        String allHeaders = null;
	        if (!authHeader.isEmpty()) {
	        	allHeaders = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader, DYNA_HEADER_USER_AGENT, authHeader, DYNA_HEADER_CONNECTION_KEEP_ALIVE); 	
	        } else {
	        	allHeaders = String.format(Locale.US, "%s%s%s\r\n\r\n", hostHeader, DYNA_HEADER_USER_AGENT, DYNA_HEADER_CONNECTION_KEEP_ALIVE); 	
	        }
			
	        setWriteTag(_PLAYBACK_PAUSE);
			_socket.writeData(allHeaders);

		} else if (authType == 2) {
			// This is the stage-1 probe. It sends no credentials so the server answers with a
			// Digest challenge, and the RESUME tag leads to the RF read state that captures it.
			String getLine = String.format(DYNA_HTTP_GET_PATTERN, _DYNA_LOGIN_PATH);
			String hostHeader = String.format(DYNA_HEADER_HOST, _host);
	        String allHeaders = String.format(Locale.US, "%s%s\r\n\r\n", getLine, DYNA_HEADER_CONNECTION_KEEP_ALIVE); 	

	        setWriteTag(_PLAYBACK_RESUME);
			_socket.writeData(allHeaders);
		} else if (authType == 3) {
			// The challenge text is the header span saved by the RF read state.
			String digestRealm = getWWWAuthDataInKey(digestHeaderData, "Digest realm");
			String qop = getWWWAuthDataInKey(digestHeaderData, "qop");
			String nonce = getWWWAuthDataInKey(digestHeaderData, "nonce");
			
			String checkHA1 = String.format(Locale.US, "%s:%s:%s", _userName, digestRealm, _passWord);
			String szHA1 = MD5(checkHA1);
			
			// The client nonce is fixed as the MD5 of a constant, and the nonce count is always
			// 00000001, so every login sends the same cnonce.
			String szcnonce = MD5("HELLO");
			
			String checkHA2 = String.format(Locale.US, "GET:%s", _DYNA_LOGIN_PATH);
			String szHA2 = MD5(checkHA2);
			
			// The response is MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 =
			// MD5(user:realm:password) and HA2 = MD5("GET:" + uri). Its uri must match the uri in
			// the header built below.
			String checkResponse = String.format(Locale.US, "%s:%s:00000001:%s:%s:%s", szHA1, nonce, szcnonce, qop, szHA2);
			String szresponse = MD5(checkResponse);
			
			String Auth2nd = String.format(Locale.US, "username=\"%s\", realm=\"%s\", qop=\"%s\", algorithm=\"MD5\", uri=\"%s\", nonce=\"%s\", nc=00000001, cnonce=\"%s\", opaque=, response=\"%s\"", _userName, digestRealm, qop, _DYNA_LOGIN_PATH, nonce, szcnonce, szresponse);

			String getLine = String.format(DYNA_HTTP_GET_PATTERN, _DYNA_LOGIN_PATH);
			String hostHeader = String.format(DYNA_HEADER_HOST, _host);
			String value = "Digest " + Auth2nd; 
	        String authHeader = String.format(DYNA_HEADER_AUTH, value);
			String allHeaders = String.format(Locale.US, "%s%s%s\r\n\r\n", getLine, DYNA_HEADER_CONNECTION_KEEP_ALIVE, authHeader); 	

	        setWriteTag(_PLAYBACK_FF);
			_socket.writeData(allHeaders);
			
		} else if (authType == 4) {
			// Media request with no-cache. The RF write tag makes didWriteData switch reading to
			// START, which parses the HTTP headers before the binary stream.
			String getMedia = String.format(_DYNA_MEDIA_PATH, _Thread_ID);
			String getLine = String.format(DYNA_HTTP_GET_PATTERN, getMedia);
			String hostHeader = String.format(DYNA_HEADER_HOST, _host);
			String allHeaders = String.format(Locale.US, "%s%s%s%s\r\n\r\n", getLine, hostHeader, DYNA_HEADER_CONNECTION_KEEP_ALIVE, DYNA_HEADER_NO_CACHE); 	

	        setWriteTag(_PLAYBACK_RF);
			_socket.writeData(allHeaders);
		} 
		
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}
	

	private String _Thread_ID;

    /**
     * Returns the index just past the first match of target, or 0 when there is none or src is
     * shorter than length. For "HTTP/1.0 200 OK\r\n" with target CRLF the match ends at index 16,
     * so it returns 17. After a mismatch the matching restarts from the next byte.
     */
    private int findPos( byte[] target, int length, byte[] src) {
    	 int pos = 0;    	
        if (src.length >= length) {
			int s = 0;
			int e = 0;
			
			// skip up to two leading CRLFs
			if((src[s]==13) && (src[s+1]==10))
			{
				s+=2;
				if((src[s]==13) && (src[s+1]==10))
					s+=2;
			}
			
			while (s < src.length) {
				if (src[s] == target[e]) {
					e++;
					if (e > length - 1) {
						pos = s + 1;
						break;
					}
				} else{
					e=0;
				}
				s++;
			}    
		}
		return pos;
	}
	
    /**
     * Works like findPos but returns the index just past the second match, and 0 until two matches
     * are present.
     */
    private int findDoublePos( byte[] target, int length, byte[] src) {
	   	 int pos = 0;    	
	   	 boolean f = false;
	    if (src.length >= length) {
				int s = 0;
				int e = 0;
				
				// skip up to two leading CRLFs
				if((src[s]==13) && (src[s+1]==10))
				{
					s+=2;
					if((src[s]==13) && (src[s+1]==10))
						s+=2;
				}
				
				// returns the position after the second occurrence of target
				while (s < src.length) {
					if (src[s] == target[e]) {
						e++;
						if (e > length - 1) {
							if( f )
							{
								pos = s + 1;
								break;
							}
							else
							{
								f = true;
							}
							e = 0;
						}
						
					} else {
						e=0;
					}
					s++;
				}    
			}
			return pos;
		}
    
    /**
     * Waits for two CRLFCRLF terminators, so the span it measures includes the body lines after
     * the header block. The STOP state depends on this, because the `<p>ID` line it searches for
     * is in that body.
     */
    private int findHeaderLength2(byte[] bas) {
  		
  		return findDoublePos(CRLF_CRLF, 4, bas);
  	}
    
    /**
     * Reverses the byte order of the low 32 bits, so 0x00001234 becomes 0x34120000. Higher bits
     * are dropped.
     */
    int swap32(long i) 
    {
	   int byte0 = (int)(i >> 24 & 0x000000FF);
	   int byte1 = (int)(i >> 16 & 0x000000FF);
	   int byte2 = (int)(i >> 8 & 0x000000FF);
	   int byte3 = (int)((i >> 0) & 0x000000FF);
	   return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;	   
	}
    
    /**
     * Swaps the two low bytes, so 0x1234 becomes 0x3412. Higher bits are ignored.
     */
    int swap16(long i) 
    {
	   int byte0 = (int)(i >> 8 & 0x000000FF);
	   int byte1 = (int)(i >> 0 & 0x000000FF);
	   return byte1 << 8 | byte0;
	}
    
    /**
     * Performs a blocking POST with Basic authentication and 30-second connect and read timeouts.
     * A null name or password is concatenated as the text "null". I/O failures are printed and
     * whatever text was already read is returned.
     */
    public static String httpPostRequest(String uri, String userName, String password, List<NameValuePair> nvps) {
    	String result = "";
    	
        String credential = userName + ":" + password;
        
        try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("POST");
			
			// add header
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP));
			
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			// Any status other than 200 returns "" without reading the body.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return "";
			} 
			
			// Read data
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			String line = null;
			
			// Each line gets CRLF appended, so a non-empty result always ends with CRLF.
			while ((line = br.readLine()) != null) {
				result += line;
				result += CRLF;
			}

			br.close();
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if (result.isEmpty()) {
        	return "";
        }
        
		return result;
    }
	
	@Override
	public void willDisconnectWithError(long error) {
	}

	/**
	 * Runs after each write and maps the write tag to the next read tag: PAUSE and RF go to START,
	 * RESUME goes to RF, FF goes to STOP, and STOP disconnects. Each case clears the buffer so
	 * only the reply to this request is parsed.
	 */
	@Override
	public void didWriteData() {
		switch (getWriteTag()) {
			case _PLAYBACK_START: { 
				_ringBuff.clearData();
			}
			break;
			case _PLAYBACK_PAUSE: {
				_ringBuff.clearData();
				setReadTag(_PLAYBACK_START); 
			}
			break;
			case _PLAYBACK_RESUME: {
				_ringBuff.clearData();
				setReadTag(_PLAYBACK_RF);
			}
			break;
			case _PLAYBACK_FF: {
				_ringBuff.clearData();
				setReadTag(_PLAYBACK_STOP); 
			}
			break;
			case _PLAYBACK_RF : {
				_ringBuff.clearData();
				setReadTag(_PLAYBACK_START);
			}
			break;
			case _PLAYBACK_STOP: {
				if (_socket != null) {
					if (_socket.isConnected()) {
						_socket.disconnect();
					}
				}		
				_authStage = 0; 	
			}
			break;
		}
		
	    try
	    {
	        // Every write completion blocks the callback thread for one second.
	        Thread.sleep(1000);

	    }
	    catch(InterruptedException ex)
	    {

	        ex.printStackTrace();
	    }
	}

    /**
     * Header span of the 401 reply. It is kept across the reconnect so that stage 3 can build the
     * Digest answer from it.
     */
    byte[] _digestHeaderData = null;
    
	/**
	 * Appends the new bytes, then handles the buffer according to the read tag. The return value
	 * goes back to AsyncSocket: a positive byte count of data still wanted, 0 after tearing down
	 * the connection, -1 for a non-200 media response, and -2 for an overflow or a bad frame size.
	 */
	@Override
	public int didReadData(byte[] data, int size) {
		
		_ringBuff.appendData(data, size);
		int nSize = 4096;
		
		// Waits for the end of the media response headers, rejects a non-200 status and keeps any
		// stream bytes that followed the blank line. A status line that does not parse is treated
		// as success.
		if (getReadTag() == _PLAYBACK_START) {
			int pos = _ringBuff.findMatch(CRLF_CRLF);
			if (pos != -1) {
		        byte[] headersData = _ringBuff.subdataWithRange(0, pos + 4);
		        
				String[] statusLine = getStatusLine(headersData);
				
				if (statusLine != null) {
					if (!statusLine[1].contains("200")) {
						_ringBuff.clearData();
						return -1;
					}
				}	
				byte[] tmpData = _ringBuff.subdataWithRange(pos + 4, _ringBuff.length());
				_ringBuff.clearData();
				_ringBuff.appendData(tmpData, tmpData.length);
				setReadTag(_PLAYBACK_PAUSE);
			} else {
				// With no terminator after more than 512 KiB, the buffer is dropped and -2 is
				// returned.
				if (_ringBuff.length() > 512 * 1024) {
					_ringBuff.clearData();	
					return -2;
				} else {
					setReadTag(_PLAYBACK_START);
				}
			}
		} else if (getReadTag() == _PLAYBACK_STOP) {
			// Parses the reply to the Digest login. It needs the double terminator before acting.
			byte[] imgBuff = _ringBuff.subdataWithAll();
	        int sizeOfHeader = findHeaderLength2(imgBuff);
			// Asks for 1 byte so that the check runs again as soon as more data arrives.
			if (sizeOfHeader == 0) {
				setReadTag(_PLAYBACK_STOP);
				nSize = 1; 
			} else {
				byte[] authResData = _ringBuff.subdataWithRange(0, sizeOfHeader);
				String authResDataStr = null;
				try {
					authResDataStr = new String(authResData, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String[] statusLine = getStatusLine(authResData);
				if (statusLine != null) {
					// A rejected login sets stage 0 before disconnecting, so onSocketDidDisconnect
					// reports onError instead of reconnecting.
					if (!statusLine[1].contains("200")) {
						_authStage = 0;
						if (_socket != null) {
							if (_socket.isConnected()) {
								_socket.disconnect();	
							}
						}	
						
						return 0;
					} else {
						// the thread id is sent as "<p>ID=...[id]..."
						String[] headers = authResDataStr.split(CRLF);
						for (String line : headers) {
							// Only lines with exactly one "=" are examined, and the ID is the text
							// between the first "[" and the next "]".
							String[] findID = line.split("=");
							if (findID.length == 2) {
								if (findID[0].equalsIgnoreCase("<p>ID")) {
									String temp = findID[1];
									if (temp != null) {
										boolean get1stMark = false;
										String sztemp = "";
										for (int i = 0; i < temp.length(); i++) {
											if (!get1stMark) {
												if (temp.charAt(i) == '[') {
													get1stMark = true;
												}
											} else {
												if (temp.charAt(i) == ']') {
													_Thread_ID = sztemp;	
													_authStage = 4; 	
													
													if (_socket != null) {
														if (_socket.isConnected()) {
															_socket.disconnect();	
														}
													}	
													
													return 0;
												} else {
													sztemp += temp.charAt(i);
												}
											}
										}
									}
								}
							}
						}
						// A 200 reply with no bracketed ID ends the session and asks the listener
						// to retry. _listener must be set here, or the call fails.
						LogEx.e("", "Too many users. There is another administrator online.");
						stop();
						_listener.onRetry();
						return 0;
					}
				}
			}
		} else if (getReadTag() == _PLAYBACK_RF) {
			// Captures the reply to the unauthenticated probe. Only a 401 moves things on, through
			// stage 2 and a reconnect. Any other status leaves the state as it is.
			byte[] imgBuff = _ringBuff.subdataWithAll();
	        int sizeOfHeader = findHeaderLength2(imgBuff);
   
			if (sizeOfHeader == 0) {
				setReadTag(_PLAYBACK_RF);
				nSize = 1; 
			} else {
				if (_digestHeaderData != null) {
					_digestHeaderData = null;
				}
				this._digestHeaderData = _ringBuff.subdataWithRange(0, sizeOfHeader);
				if (_digestHeaderData != null) {
					String[] statusLine = getStatusLine(_digestHeaderData);
					if (statusLine != null) {
						if (!statusLine[1].contains("200")) {
							if (statusLine[1].contains("401")) {
								_authStage = 2;
								
								if (_socket != null) {
									if (_socket.isConnected()) {
										_socket.disconnect();	
									}
								}
							} 
						} 
					}	
				}
			}
		} else if (getReadTag() == _PLAYBACK_PAUSE) {
			// Needs 64 bytes, the 32-byte record header plus the 32-byte PES header, before
			// parsing. With fewer, it asks for 1024 more.
			if (_ringBuff.length() < 64) {
				nSize = 1024;
			} else {
				this._theader = _ringBuff.subdataWithRange(0, SIZE_OF_THEADER);
		        
		   		ParseT( _theader, _retTheaderBytes, _retTheaderLongs );
		    				   
		   		// A record whose size is 0 is just its 32-byte header, which is dropped.
		   		if (_retTheaderLongs[THEADER_BASIC_SIZE] == 0)
		   		{	
		   			byte[] tmpData = _ringBuff.subdataWithRange(SIZE_OF_THEADER, _ringBuff.length());
		   			_ringBuff.clearData();
		   			_ringBuff.appendData(tmpData, tmpData.length);
		   			nSize = SIZE_OF_THEADER;
				} else {
					// For audio records the extra block is treated as absent, so the PES header
					// sits directly after the record header.
					int SuperExtraSize = swap16(_retTheaderLongs[THEADER_EXTRA_SUPEREXTRASIZE]);
					 
					if (_retTheaderBytes[THEADER_BASIC_AUDIO] == 1)
					{
						SuperExtraSize = 0;
					}
					// This test is strict, so at least one payload byte must follow the headers
					// before they are read.
					if((SuperExtraSize + SIZE_OF_THEADER * 2) < _ringBuff.length())
					{
						// Takes the 32 bytes at [32+extra, 64+extra).
						_tpesheader = _ringBuff.subdataWithRange(SIZE_OF_THEADER + SuperExtraSize, SuperExtraSize + 64);
						_retTpesheaderFormatId = ParsePES( _tpesheader );
						
						int lengthOfImage = 0;
						int sizeOfRest = _ringBuff.length() - (SuperExtraSize + 64);
						int staIdx = (SuperExtraSize + 64);
						
						// The payload length is the swapped size minus 32. For example, a swapped
						// size of 1032 with no extra block gives 1000 payload bytes at [64, 1064).
						// A result below 0 means the stream cannot be aligned, so the buffer is
						// dropped.
						lengthOfImage = swap32(_retTheaderLongs[THEADER_BASIC_SIZE]) - SIZE_OF_THEADER ;
						if (lengthOfImage < 0) {
							_ringBuff.clearData();
							return -2;
						}
						
						// deliver every complete frame already in the buffer
						while(sizeOfRest >= lengthOfImage)
						{
							byte[] tmpData = _ringBuff.subdataWithRange(staIdx, staIdx + lengthOfImage);
							staIdx = staIdx + lengthOfImage;
							
							if( tmpData != null )
							{
								// Format 12 is consumed but not delivered. Formats 13, 14 and 15
								// map to types 2, 3 and 4, and any other format maps to 1.
								if (_retTpesheaderFormatId != 12)
								{
									int type = 1;  
									if (_retTpesheaderFormatId == 13) { 
										type = 2;
									} else if (_retTpesheaderFormatId == 14) {
										type = 3;
									} else if (_retTpesheaderFormatId == 15) {
										type = 4;
									}
									_listener.onReceiveVideoData(tmpData, _retTheaderBytes[THEADER_BASIC_CHANNEL], type);
								}
								
							}

							// Drops the delivered record so the next record header starts at index
							// 0. The same checks as above then run on it.
							tmpData = _ringBuff.subdataWithRange(staIdx, _ringBuff.length());
							
							_ringBuff.clearData();
							if( tmpData != null )
								_ringBuff.appendData(tmpData, tmpData.length);
							
							if( _ringBuff.length() < 64 )
							{
								return 1024;
							}
					   		_theader = _ringBuff.subdataWithRange(0, SIZE_OF_THEADER);
					   		ParseT( _theader, _retTheaderBytes, _retTheaderLongs );
					   		
					   		if (_retTheaderLongs[THEADER_BASIC_SIZE] == 0)
					   		{	
					   			tmpData = _ringBuff.subdataWithRange(SIZE_OF_THEADER, _ringBuff.length());
					   			_ringBuff.clearData();
					   			_ringBuff.appendData(tmpData, tmpData.length);
					   			return SIZE_OF_THEADER;
							}
					   		SuperExtraSize = swap16(_retTheaderLongs[THEADER_EXTRA_SUPEREXTRASIZE]);
					   		if (_retTheaderBytes[THEADER_BASIC_AUDIO] == 1)
					   		{
					   			SuperExtraSize = 0;
					   		}
					   		
							if( SuperExtraSize + SIZE_OF_THEADER * 2 >= _ringBuff.length() )
							{
								return 1024;
							}
								
							_tpesheader = _ringBuff.subdataWithRange(SIZE_OF_THEADER + SuperExtraSize, SuperExtraSize + 64);
							_retTpesheaderFormatId = ParsePES( _tpesheader );
							
							lengthOfImage = swap32(_retTheaderLongs[THEADER_BASIC_SIZE]) - SIZE_OF_THEADER ;
							if (lengthOfImage < 0) {
								_ringBuff.clearData();
								return -2;
							}
							
							staIdx = (SuperExtraSize + 64);
							sizeOfRest = _ringBuff.length() - (SuperExtraSize + 64);
								
						}
						
						// The bytes still missing from the current payload. Only payload bytes are
						// kept from here on, so the buffer length counts progress toward
						// _payloadSize.
						int lengthToread = lengthOfImage - (_ringBuff.length() - staIdx);
						byte[] tmpData = _ringBuff.subdataWithRange(staIdx, _ringBuff.length());
						
						_ringBuff.clearData();
						if( tmpData != null )
							_ringBuff.appendData(tmpData, tmpData.length);
						
						// Video continues in FF, which accumulates and delivers the payload. Audio
						// goes to RESUME, which discards the buffer.
						if (_retTheaderBytes[THEADER_BASIC_AUDIO] == 0) {
							setReadTag(_PLAYBACK_FF);
						} else {
							setReadTag(_PLAYBACK_RESUME);
						}

						_payloadSize = lengthOfImage;
						
						nSize = lengthToread;
					} else {
						nSize = 1024;
					}
				}
			}
			 
		} else if (getReadTag() == _PLAYBACK_FF) {
			// Asks for exactly the shortfall, then delivers the whole buffer as one frame once its
			// length equals _payloadSize.
			if (_payloadSize != _ringBuff.length()) {
				nSize = (int) (_payloadSize - _ringBuff.length());
			} else {
				if (_retTpesheaderFormatId != 12)
				{
					int type = 1;
					if (_retTpesheaderFormatId == 13) {
						type = 2;
					} else if (_retTpesheaderFormatId == 14) {
						type = 3;
					} else if (_retTpesheaderFormatId == 15) {
						type = 4;
					}
					_listener.onReceiveVideoData(_ringBuff.subdataWithAll(), _retTheaderBytes[THEADER_BASIC_CHANNEL], type);
				}
				
				_ringBuff.clearData();	
					setReadTag(_PLAYBACK_PAUSE);
					nSize = 1024;
			}
		} else if (getReadTag() == _PLAYBACK_RESUME) {
			// Drops the buffered audio bytes and goes back to waiting for a record header.
			_ringBuff.clearData();
			setReadTag(_PLAYBACK_PAUSE);
			nSize = 1024;
		}

		return nSize;
	}

	/**
	 * Sends the request for the current stage: stage 1 sends the probe, stage 3 sends the Digest
	 * login built from the saved challenge, and stage 5 sends the media request.
	 */
	@Override
	public void didConnectToHost(String host, int port) {
		if (_authStage == 1) {
			_digestHeaderData = null;
			this._isStopped = false;
			doGet(2, null);
		} else if (_authStage == 3) {
			try {
				doGet(3, new String(_digestHeaderData, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (_authStage == 5) {
			doGet(4, null);
		} else if (_authStage == 6) {
			doGet(5, null);
		}
	}

	/**
	 * Drives the stage changes that need a fresh connection: 2 becomes 3 for the login and 4
	 * becomes 5 for the media request. Any other stage, including 0 after stop() or a failed
	 * login, is reported through onError.
	 */
	@Override
	public void onSocketDidDisconnect() {
		this._isStopped = true;
		this._socket = null; 
		if (_authStage == 2) {
			_authStage = 3;
			_socket = new AsyncSocket();
			_socket.setListener(this);
			if (!_socket.connectToHost(_host, _port, 15000)) {
			}
		} else if (_authStage == 4) {
			_authStage = 5;
			_socket = new AsyncSocket();
			_socket.setListener(this);
			if (!_socket.connectToHost(_host, _port, 15000)) {
			}
		} else {
			if (this._listener != null) {
				this._listener.onError();
			}
		}
	}
	
	/**
	 * Returns the first line split on spaces, so index 1 is the status code, as in
	 * ["HTTP/1.0","200","OK\r\n"]. It returns null when the line does not contain HTTP/1. or when
	 * no CRLF is found, because an empty line is then copied.
	 */
	public String[] getStatusLine(byte[] data) {
		try {
			int pos = findPos(CR_LF, 2, data);
			byte[] firstLineData = Arrays.copyOfRange(data, 0, pos);
			String[] ss = null;
			String firstLine = new String(firstLineData, "UTF-8");
			ss = firstLine.split(" ");
			if (ss[0].toUpperCase().contains("HTTP/1.")) {
				return ss;
			} else {
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Declares a callback shape. The client in this class reports through IStreamSourceListener
	 * instead.
	 */
	public static interface Dynacolor2060HttpClientDelegate {

		public void didReceiveData(byte[] data, int type);
		public void didReceiveError(int error);
		public void didDisconnect(int delay);

	}
	
	/**
	 * Native parser that reads the 32-byte record header and fills the two output arrays passed to
	 * it.
	 */
	public native void ParseT( byte[] theader, byte[] theaderBytes, long[]  theaderLongs );
	/**
	 * Native parser that returns the format ID byte of the 32-byte PES header, which selects the
	 * delivered type.
	 */
	public native byte ParsePES( byte[] header );
	
}
