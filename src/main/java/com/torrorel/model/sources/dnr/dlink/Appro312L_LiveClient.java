/*
 * Streams live audio and video frames from the device at _host and _port on a background thread.
 * startStream prepares a daemon timer and a refresh task, then connect starts run. run logs in and
 * fetches a live ID with doGetID, schedules the task to refresh that ID, and calls
 * sendLiveRequest. sendLiveRequest opens a socket, sends an HTTP GET for the live ID, checks the
 * reply status, then splits the byte stream into length-prefixed audio or video frames and hands
 * each to OnReceiveData. The volatile _bIsPlaying flag, the socket and the thread reference are
 * shared between the caller's thread and the reader, and stopStream clears the flag, cancels the
 * timer and closes the socket.
 */
package com.torrorel.model.sources.dnr.dlink;

import android.util.Base64;

import com.jalsalor.utils.ByteArrayBufferEx;
import com.jalsalor.utils.LogEx;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements DLINK APPRO 312L SDK Live Stream source.
 */

public class Appro312L_LiveClient extends Appro312L_StreamSource implements Runnable {
	public static final String TAG = "Appro312L_LiveClient";
	/**
	 * Set true by connect and false by disconnect. The reader loop runs only while it is true, and
	 * connect starts a thread only when it is false, so a second connect while playing does
	 * nothing.
	 */
	private volatile boolean _bIsPlaying = false;
	/**
	 * Reader thread started by connect. disconnect interrupts it and nulls it, and does nothing at
	 * all while it is null.
	 */
	private volatile Thread _threadStreamSource;
	
	/**
	 * Sends the maintain command for whatever live ID is current when it fires, and discards the
	 * reply.
	 */
	private class MaintainLiveIDTask extends TimerTask {
		@Override
		public void run() {
			String url = String.format(COMMAND_LIVE_MAINTAIN_ID, getLiveID());
			httpRequest(_host, _port, url, null);	
			LogEx.i(TAG, "Maintain called.");
		}
	}
	
	/**
	 * Created by startStream and nulled by stopStream. A cancelled Timer or TimerTask cannot be
	 * scheduled again, so both are built anew on the next start.
	 */
	private volatile Timer _timer = null;
	private volatile MaintainLiveIDTask _mainIDTask = null;
	private volatile String _liveID = null;
	/**
	 * Written by sendLiveRequest on the reader thread and closed by disconnect from another thread
	 * to unblock a pending read.
	 */
	private volatile Socket socket = null;
	
	/**
	 * Written by run once doGetID succeeds, and read by the refresh task and sendLiveRequest on
	 * other threads, hence the synchronized pair.
	 */
	synchronized public void setLiveID(final String liveID) {
		_liveID = liveID;
	}
	
	synchronized public String getLiveID() {
		return _liveID;
	}

	public Appro312L_LiveClient() {
		super();
	}
	
	/**
	 * Accepts sizes from the type's minimum header length up to MAX_FRAME_SIZE, both inclusive.
	 */
	private static boolean isHeaderSizeValid(int headerSize, int minHeaderSize) {
		return headerSize >= minHeaderSize && headerSize <= MAX_FRAME_SIZE;
	}
	
	/**
	 * Keeps header plus data within MAX_FRAME_SIZE, which is also the receive buffer's capacity,
	 * and rejects negative lengths. For a 40-byte header the data may be at most MAX_FRAME_SIZE
	 * minus 40 bytes. Passing this check also means the later int cast of lDataLength keeps its
	 * value.
	 */
	private static boolean isDataLengthValid(long dataLength, int headerSize) {
		return dataLength >= 0 && dataLength <= (long) MAX_FRAME_SIZE - headerSize;
	}
	
	@Override
	public void startStream() {
		LogEx.i(TAG, "Live startStream()");
		if (_timer == null) {
			_timer = new Timer(true);
		}
		if (_mainIDTask == null) {
			_mainIDTask = new MaintainLiveIDTask();
		}
		connect();
	}
	@Override
	public void stopStream() {
		LogEx.i(TAG, "Live stopStream()");
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		if (_mainIDTask != null) {
			_mainIDTask.cancel();
			_mainIDTask = null;
		}
		disconnect();
	}
	/**
	 * Sets the flag before starting the thread so the reader loop sees it true from its first
	 * check.
	 */
	@Override
	public void connect() {
		if (!_bIsPlaying) {
			_bIsPlaying = true;
			_threadStreamSource = new Thread(this);
			_threadStreamSource.start();	
		}
	}

	@Override
	public void disconnect() {
		if (_threadStreamSource != null) {
			// The reader sees the cleared flag at its next loop check. interrupt wakes it if it is
			// in one of its sleeps, and closing the socket ends a blocked read.
			_bIsPlaying = false;
			_threadStreamSource.interrupt();
			_threadStreamSource = null;	
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends COMMAND_LOGIN up to three times, 10 ms apart, stopping early on reply "1". If the last
	 * reply is "0" or HTTP_REQUEST_FAIL it returns null. Any other last reply, not only "1", goes
	 * on to the live-ID request, whose reply becomes the ID unless it is HTTP_REQUEST_FAIL. For
	 * example, replies "0" then "1" stop after two tries and fetch the ID.
	 */
	public String doGetID() {
		String strID = null;
		String strTmp = null;
		for (int i = 0; i < 3; i++) {
			LogEx.i(TAG, String.format(Locale.US, "Live %dth connecting...", i+1));
			strTmp = httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
			if (strTmp.compareTo("1") == 0) {
				break;
			}
			// An interrupt during this pause only prints its trace; the retries continue.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if ("0".equals(strTmp) || HTTP_REQUEST_FAIL.equals(strTmp)) {
			
		}
		else {
			strTmp = httpRequest(_host, _port, COMMAND_LIVE_GET_LIVE_ID, COMMAND_LIVE_GET_LIVE_ID_KEY);
			if (HTTP_REQUEST_FAIL.equals(strTmp)) {
				
			}
			else {
				strID = strTmp;
			}
		}
		
		return strID;
	}
	
	/**
	 * Blocks on the reader thread until the stream ends. It returns false on a non-200 status, an
	 * HTTP header that outgrows the buffer, or an invalid or unknown frame header. It returns true
	 * when read reports end of stream, when _bIsPlaying is cleared, or after an exception has been
	 * handled below.
	 */
	public boolean sendLiveRequest() {
		LogEx.i(TAG, "Appro312L_Live is starting...");
		try {
			InetAddress serverAddr = InetAddress.getByName(_host);
			SocketAddress sockaddr = new InetSocketAddress(serverAddr, _port);
			// A socket left from an earlier request is closed before it is replaced.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			socket = new Socket();
			// Connect waits at most 5000 ms; a timeout is an IOException, handled below.
			socket.connect(sockaddr, 5000);
	        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			
			// The request line is written and flushed first, and the header lines follow in a
			// second write.
			String strURI = String.format(DEVICE_DNR312L_CONNECTION_URL_FORMAT, getLiveID());
	        String strRequest = String.format(HTTP_GET_PATTERN, strURI);
	        out.write(new String(strRequest.getBytes(), "UTF-8"));
	        out.flush();
	        
	        String strHost = String.format(HEADER_HOST, _host);
	        
	        String strAuth = null;
	        // Basic authentication is added only when both user name and password are non-empty;
	        // "a:b" becomes "Authorization: Basic YTpi". NO_WRAP keeps the encoded value on one
	        // header line.
	        if (!_userName.isEmpty() && !_password.isEmpty()) {
	            String strAuthraw = String.format(Locale.US, "%s:%s", _userName, _password);
	            strAuth = "Authorization: Basic " + Base64.encodeToString(strAuthraw.getBytes(), Base64.NO_WRAP)+ "\r\n";
	        }
	        
	        String strHttpHeader = null;
	        if (strAuth != null) {
	            // The extra CRLF pair ends the header block with a blank line.
	            strHttpHeader = String.format(Locale.US, "%s%s%s%s\r\n\r\n", strHost, HEADER_USER_AGENT, strAuth, HEADER_CONNECTION);
	        } else {
	        	strHttpHeader = String.format(Locale.US, "%s%s%s\r\n\r\n", strHost, HEADER_USER_AGENT, HEADER_CONNECTION);
	        }
	        out.write(new String(strHttpHeader.getBytes(), "UTF-8"));
	        out.flush();
	        
	        socket.setReceiveBufferSize(BUFFER_SIZE); // Default Receiving Buffer Size: 4K
	        socket.setKeepAlive(true);
	        // nStep is the parser state: 0 waits for the end of the HTTP reply header, 1 splits
	        // complete frames, 2 waits for the rest of a frame whose data is cut short.
	        int nStep = 0;
	        // One frame, header plus data, must fit in MAX_FRAME_SIZE bytes; temp holds the bytes
	        // of a single read.
	        ByteArrayBufferEx bufferEx = new ByteArrayBufferEx(MAX_FRAME_SIZE);
	        byte[] temp = new byte[BUFFER_SIZE];
	        int nBytesReceived = 0;
	        InputStream is = socket.getInputStream();
	        is.mark(BUFFER_SIZE);
	        
	        ApproStreamVideoHeader VidHeader = new ApproStreamVideoHeader();
	        ApproStreamAudioHeader AudioHeader = new ApproStreamAudioHeader();
	        while (_bIsPlaying) {
	        	nBytesReceived = is.read(temp);
	        	if (nBytesReceived < 0) break;
	        	if (nBytesReceived > 0) {
	        		if (nStep == 0) {
	        			// When appendData reports failure these bytes are not added, and the next
	        			// read overwrites temp.
	        			if (bufferEx.appendData(temp, nBytesReceived)) {
    	        			int idx = bufferEx.findMatch(CRLF_CRLF_LIVE);
    	        			if (idx != -1) {
    	        				// skip past the "\r\n\r\n" terminator
    	        				byte[] headerData = bufferEx.subdataWithRange(0, idx + 4);
    	        				
    	        				// If getStatusLine returns null the status check is skipped and
    	        				// the stream goes on as if it were 200.
    	        				String[] strStatusLine = getStatusLine(headerData);
								if (strStatusLine != null) {
    	        					if (!strStatusLine[1].contains("200")) {
    	        						// e.g. HTTP/1.0 404 Not Found
    	        						bufferEx.clearData();
    	        						LogEx.i(TAG, "Live connection status is not 200 OK.");
    	        						_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
    	        						return false;
    	        					}
    	        				}
    	        				// Bytes after the blank line are already stream data, so they move
    	        				// to the front of the buffer for frame parsing.
    	        				byte[] remain = bufferEx.subdataWithRange(idx + 4, bufferEx.length());
    	        				bufferEx.clearData();
    	        				bufferEx.appendData(remain, remain.length);
    	        				// This is reported once the reply status is known.
    	        				_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);
    	        				nStep = 1;
    	        			}
    	        			else {
    	        				// The terminator is not found yet, so the loop keeps reading
    	        				// unless the header has outgrown the buffer.
    	        				if (bufferEx.length() > MAX_FRAME_SIZE) {
    	        					bufferEx.clearData();
    	        					LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
    	        					return false;
    	        				}
    	        			}
	        			}
	        		}
	        		else if (nStep == 1) {
	        			if (bufferEx.appendData(temp, nBytesReceived)) {
    	        			while (true) {
    	        				int nFrameStartIdx = 0, nFrameEndIdx = 0;
    	        				int nRemain = bufferEx.length();
    	        				// Each frame starts with two little-endian 32-bit fields, the
    	        				// stream type at offset 0 and the header size at offset 4. Fewer
    	        				// than 8 bytes cannot hold both, so parsing waits for the next
    	        				// read.
    	        				if (nRemain >= 8) {
        	        				int streamType, headerSize, nDataLength = 0;
        	        				int nType = _TYPE_VIDEO;
        	        				byte[] dst = null;
        	        				byte[] value = bufferEx.subdataWithRange(0, 0+4);
        	        				// Little-endian assembly: the bytes 10 00 00 00 give 16.
        	        				streamType = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 24);
									value = bufferEx.subdataWithRange(4, 4+4);
        	        				headerSize = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 24);
        	        				// The header size counts from the frame's first byte,
        	        				// including both leading fields, so the payload starts at
        	        				// offset headerSize.
        	        				if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) {
        	        					// audio stream header
        	        					if (nRemain >= ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
        	        						if (!isHeaderSizeValid(headerSize, ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)) {
        	        							LogEx.i(TAG, String.format(Locale.US, "Live received invalid header size:%d", headerSize));
        	        							return false;
        	        						}
        	        						// The header is incomplete, so the buffer stays
        	        						// untouched and state 1 waits for more bytes.
        	        						if (headerSize > nRemain) {
        	        							break;
        	        						}
        	        						nFrameStartIdx = headerSize;
        	        						dst = bufferEx.subdataWithRange(0, headerSize);
        	        						nType = _TYPE_AUDIO;
        	        						AudioHeader.setHeader(dst);
        	        						if (!isDataLengthValid(AudioHeader.lDataLength, headerSize)) {
        	        							LogEx.i(TAG, "Live received invalid data length.");
        	        							return false;
        	        						}
        	        						nDataLength = (int)AudioHeader.lDataLength;
        	        					}
        	        					else {
        	        						break;
        	        					}
        	        				}
        	        				else if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
        	        					// video stream header
        	        					if(nRemain >= ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
        	        						if (!isHeaderSizeValid(headerSize, ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)) {
        	        							LogEx.i(TAG, String.format(Locale.US, "Live received invalid header size:%d", headerSize));
        	        							return false;
        	        						}
        	        						if (headerSize > nRemain) {
        	        							break;
        	        						}
        	        						nFrameStartIdx = headerSize;
        	        						dst = bufferEx.subdataWithRange(0, headerSize);
        	        						nType = _TYPE_VIDEO;
        	        						VidHeader.setHeader(dst);
        	        						if (!isDataLengthValid(VidHeader.lDataLength, headerSize)) {
        	        							LogEx.i(TAG, "Live received invalid data length.");
        	        							return false;
        	        						}
        	        						nDataLength = (int)VidHeader.lDataLength;
        	        					} else {
        	        						break;
        	        					}
        	        				} else {
        	        					LogEx.i(TAG, String.format(Locale.US, "Live received unknown streaming type:%d", streamType));
        	        					return false;
        	        				}
        	        				// With headerSize 40 and lDataLength 1000 the payload is bytes
        	        				// 40 to 1040. If only 900 bytes follow the header, state 2
        	        				// waits for the rest.
        	        				nFrameEndIdx = nFrameStartIdx + nDataLength;
        	        				int subLength = bufferEx.length() - nFrameStartIdx;
        	        				if (subLength < nDataLength) {
        	        					nStep = 2;
        	        					break;
        	        				}
        	        				else {
        	        					// The payload is passed on with its header bytes. The flag
        	        					// check drops frames once a stop has begun.
        	        					byte[] dataJPEG = bufferEx.subdataWithRange(0 + nFrameStartIdx, 0 + nFrameEndIdx);
        	        					nFrameStartIdx = nFrameEndIdx;
	    	        					if (dataJPEG != null && _bIsPlaying) {
	    	        						OnReceiveData(dataJPEG, dst, nType == _TYPE_AUDIO);
	    	        					}
	    	        					// Bytes past this frame move to the front. The loop then
	    	        					// parses the next frame, or ends when the buffer is empty.
	    	        					byte[] remain = bufferEx.subdataWithRange(0 + nFrameStartIdx, 0 + bufferEx.length());
	    	        					bufferEx.clearData();
	    	        					bufferEx.appendData(remain, remain.length);
	    	        					if (bufferEx.length() == 0)
	    	        						break;
        	        				}
    	        				}
    	        				else {
    	        					break;
    	        				}
    	        			}
	        			}
	        		}
	        		else if (nStep == 2) {
	        			// State 2 re-parses the frame at the buffer's front after each read.
	        			// continue skips to the next read while the header is still short, so the
	        			// state stays 2 until the whole frame is buffered.
	        			if (bufferEx.appendData(temp, nBytesReceived)) {
    	        			// Condition: FIRST_AUDIO_ID/VIDEO_ID [stream header bytes...]
    	        			int nRemain = bufferEx.length();
    	        			if (nRemain >= 8) {
        	        			int streamType, headerSize, nDataLength = 0;
        	        			byte[] value = bufferEx.subdataWithRange(0, 0+4);
        	        			streamType = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 24);
        	        			value = bufferEx.subdataWithRange(4, 4+4);
        	        			headerSize = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 24);
        	        			int nFrameStartIdx = 0, nFrameEndIdx = 0;
        	        			int nType = _TYPE_VIDEO;
        	        			byte[] dst = null;
        	        			if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) {
        	        				if (nRemain >= ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
        	        					if (!isHeaderSizeValid(headerSize, ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)) {
        	        						LogEx.i(TAG, String.format(Locale.US, "Live invalid header size:%d", headerSize));
        	        						return false;
        	        					}
        	        					if (headerSize > nRemain) {
        	        						continue;
        	        					}
        	        					nFrameStartIdx = headerSize;
        	        					nType = _TYPE_AUDIO;
        	        					dst = bufferEx.subdataWithRange(0, headerSize);
        	        					AudioHeader.setHeader(dst);
        	        					if (!isDataLengthValid(AudioHeader.lDataLength, headerSize)) {
        	        						LogEx.i(TAG, "Live invalid data length.");
        	        						return false;
        	        					}
        	        					nDataLength = (int)AudioHeader.lDataLength;
        	        				}
        	        				else {
        	        					continue;
        	        				}
        	        			}
        	        			else if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
        	        				if (nRemain >= ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
        	        					if (!isHeaderSizeValid(headerSize, ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)) {
        	        						LogEx.i(TAG, String.format(Locale.US, "Live invalid header size:%d", headerSize));
        	        						return false;
        	        					}
        	        					if (headerSize > nRemain) {
        	        						continue;
        	        					}
        	        					nFrameStartIdx = headerSize;
        	        					dst = bufferEx.subdataWithRange(0, headerSize);
        	        					VidHeader.setHeader(dst);
        	        					if (!isDataLengthValid(VidHeader.lDataLength, headerSize)) {
        	        						LogEx.i(TAG, "Live invalid data length.");
        	        						return false;
        	        					}
        	        					nDataLength = (int)VidHeader.lDataLength;
        	        				}
        	        				else {
        	        					continue;
        	        				}
        	        			}
        	        			else {
        	        				LogEx.i(TAG, String.format(Locale.US, "Live unknown streaming type:%d", streamType));
        	        				return false;
        	        			}
        	        			nFrameEndIdx = nFrameStartIdx + nDataLength;
        	        			int subLength = bufferEx.length() - nFrameStartIdx;
        	        			if (subLength < nDataLength) {
        	        				nStep = 2;
        	        			}
        	        			else {
        	        				byte[] dataJPEG = bufferEx.subdataWithRange(0 + nFrameStartIdx, 0 + nFrameEndIdx);
        	        				nFrameStartIdx = nFrameEndIdx;
        	        				if (dataJPEG != null && _bIsPlaying) {
        	        					OnReceiveData(dataJPEG, dst, nType == _TYPE_AUDIO);
        	        				}
        	        				
        	        				byte[] remain = bufferEx.subdataWithRange(0 + nFrameStartIdx, 0 + bufferEx.length());
        	        				bufferEx.clearData();
        	        				bufferEx.appendData(remain, remain.length);
        	        				// After this one frame it returns to state 1. Any further
        	        				// frames already buffered are split there after the next
        	        				// successful read.
        	        				nStep = 1;
        	        			}
        	        		}
        	        		else {
        	        			// With fewer than 8 bytes buffered, parsing falls back to state 1.
        	        			nStep = 1;
        	        		}
    	        		}		
	        		}
	        	}
	        	else {
	        		// read returned 0, so the loop polls every 100 ms until data arrives or
	        		// _bIsPlaying is cleared.
	        		try {
	        			LogEx.i(TAG, "Live wait for more data.");
	        			// The pause keeps a stream that returns no bytes from spinning the thread.
	        			Thread.sleep(100);
	        		} catch (InterruptedException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			// A host name that cannot be resolved is reported as a connection error.
			_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
		} catch (IOException e) {
			e.printStackTrace();
			// A stop closes the socket to end the read, which is no failure.
			if (_bIsPlaying) _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
		} finally {
			LogEx.i(TAG, "Appro312L_Live is leaving...");
		}
		return true;
	}
	
	/**
	 * Started by connect on the reader thread. With no live ID it reports
	 * Status_Live_Get_ID_Failed; otherwise it schedules the refresh task and streams until
	 * sendLiveRequest returns.
	 */
	@Override
	public void run() {
		String liveID = doGetID();
		if (liveID == null) {
			_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
		} else {
			setLiveID(liveID);
			// Both fields are checked because stopStream may already have nulled them.
			// Timer.schedule throws IllegalStateException for a cancelled timer or an already
			// scheduled task, and catching it here lets streaming still start.
			if (_timer != null && _mainIDTask != null) {
				try {
					_timer.schedule(_mainIDTask, MAINTAIN_TIMER_INTERVAL, MAINTAIN_TIMER_INTERVAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The socket is closed here only when sendLiveRequest returns true, and only once no
			// newer reader plays: a newer reader has closed this one's socket and holds its own.
			if (sendLiveRequest()) {
				if (socket != null && !_bIsPlaying) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				LogEx.i(TAG, "Leaving Appro312L_LiveClient.");
			}
		}
	}
	
}
