/*
 * Streams live audio and video frames from a network recorder over a plain HTTP socket.
 * startStream prepares a daemon timer and a keep-alive task. connect then starts a worker thread
 * whose run logs in and fetches a live ID (doGetID), schedules the task to refresh that ID, and
 * calls sendLiveRequest. sendLiveRequest opens a socket, sends a GET with optional Basic auth and
 * splits the reply into frames handed to OnReceiveData. The volatile _bIsPlaying flag and the
 * shared socket are how stopStream and disconnect end the worker: clearing the flag ends the read
 * loop, and closing the socket unblocks a pending read. Progress and failures are reported through
 * _listener.mediaPlayRequestStatus.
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
 * Its run method is the body of the worker thread that connect starts, and one instance references
 * at most one such thread at a time.
 */
public class Appro2020_LiveClient extends Appro2020_StreamSource implements Runnable {

	public static final String TAG = "Appro2020_LiveClient";

	/**
	 * Non-null only between connect and disconnect, which is how disconnect knows there is a
	 * worker to stop.
	 */
	private volatile Thread _threadStreamSource;
	/**
	 * Set by connect before the thread starts and cleared by disconnect; the read loop and the
	 * delivery checks poll it, so clearing it ends delivery once the current read returns.
	 */
	private volatile boolean _bIsPlaying = false;

	/**
	 * Built with daemon true, so its thread won't keep the process alive; a cancelled Timer
	 * accepts no new tasks, which is why stopStream nulls it and startStream builds a new one.
	 */
	private volatile Timer _timer = null;
	/**
	 * A TimerTask can be scheduled only once and never after cancel, so it too is rebuilt for each
	 * start.
	 */
	private volatile MaintainLiveIDTask _mainIDTask = null;

	/**
	 * Written on the worker thread in run and read on the timer thread and in the GET path, hence
	 * the synchronized accessors.
	 */
	private volatile String _liveID = null;

	public synchronized void setLiveID(String id){
		_liveID = id;
	}
	public synchronized String getLiveID(){
		return _liveID;
	}

	/**
	 * Replaced by each sendLiveRequest and closed from disconnect on another thread; closing it is
	 * what makes a blocked read in the loop throw and exit.
	 */
	private volatile Socket socket = null;

	/**
	 * Creates the timer and task before connect so run finds both ready to schedule; while a
	 * worker plays, a second call reuses them and connect does nothing.
	 */
	@Override
	public void startStream() {
		LogEx.i(TAG, "Live startStream()");
		if(_timer  == null){
			_timer = new Timer(true);
		}
		if(_mainIDTask == null){
			_mainIDTask  = new MaintainLiveIDTask();
		}
		connect();
	}

	/**
	 * Cancelling the timer also drops the scheduled maintain task; both are nulled so the next
	 * start gets fresh ones, then disconnect ends the worker.
	 */
	@Override
	public void stopStream() {
		LogEx.i(TAG, "Live stopStream()");
		if(_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		if(_mainIDTask != null){
			_mainIDTask.cancel();
			_mainIDTask = null;
		}
		disconnect();
	}

	/**
	 * Guarded by _bIsPlaying, so while a worker plays further calls start nothing.
	 */
	@Override
	public void connect() {
		if (!_bIsPlaying) {
			_bIsPlaying = true;
			_threadStreamSource=new Thread(this);
			_threadStreamSource.start();
		}
	}

	/**
	 * Interrupt alone won't wake a blocking socket read, so the socket is closed too; the reader
	 * then sees an IOException with _bIsPlaying false and exits without reporting a failure.
	 */
	@Override
	public void disconnect() {
		if (_threadStreamSource!=null) {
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
	 * Returns the live ID, or null when the last login reply is "0" or HTTP_REQUEST_FAIL or the ID
	 * request fails. Login stops early on "1", e.g. replies FAIL, FAIL, "1" cost three logins and
	 * then the ID request; any other last reply also goes on to the ID request.
	 */
	public String doGetID(){
		int tryCount = 0;
		String strResult = null, strResult2  = null;
		while(tryCount++ < 3){
			LogEx.i(TAG, String.format(Locale.US, "Live %dth connecting...", tryCount));
			strResult = httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
			if( strResult.compareTo("1") == 0 ){
				break;
			}
			try {
				// Reached only after a try that did not return "1"; an interrupt here is logged
				// and the retries go on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if("0".equals(strResult) || HTTP_REQUEST_FAIL.equals(strResult)){
			strResult = null;
		}else{
			strResult2 = httpRequest(_host, _port, COMMAND_LIVE_GET_LIVE_ID, COMMAND_LIVE_GET_LIVE_ID_KEY);
			if(HTTP_REQUEST_FAIL.equals(strResult2)){
				strResult = null;
			}else{
				strResult = strResult2;
			}
		}
		return strResult;
	}

	/**
	 * Returns false only when the server refuses the request, the headers grow past MAX_FRAME_SIZE
	 * or a frame header is malformed; it returns true on end of stream, on stop and after a caught
	 * exception, which it reports itself.
	 */
	public boolean sendLiveRequest(){
		final String strAuth = "Authorization: Basic %s\r\n";

		LogEx.i(TAG, "Appro2020_Live is starting...");

			try {
				InetAddress serverAddr = InetAddress.getByName(_host);
				SocketAddress sc_add = new InetSocketAddress(serverAddr, _port);
				// Drops a socket left by an earlier call so only one is open per client.
				if(socket != null){
					socket.close();
					socket = null;
				}
				socket = new Socket();
				// Five-second connect timeout; a failure lands in the IOException handler.
				socket.connect(sc_add, 5000);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream( )));

				// The path carries the ID stored by run, so setLiveID must come first.
				String path = String.format(DEVICE_DNR2020_CONNECTION_URL_FORMAT, getLiveID());
				String StartStream = String.format(HTTP_GET_PATTERN, path);

				out.write(new String(StartStream.getBytes(),"UTF-8"));
				out.flush();

				String hostStr = String.format(HEADER_HOST, _host);
				String authStr = null;

				// Authorization is sent only when both user name and password are non-empty;
				// NO_WRAP keeps the Base64 text on one line, as a header value needs.
				if(!_userName.isEmpty() && !_password.isEmpty()){
					String auth_key = String.format(Locale.US, "%s:%s", _userName, _password);
					String auth_txt = Base64.encodeToString(auth_key.getBytes(), Base64.NO_WRAP);
					authStr = String.format(strAuth, auth_txt);
				}

				String sendStr;

				if(authStr != null) {
					sendStr = String.format(Locale.US, "%s%s%s%s\r\n\r\n",
							hostStr, HEADER_USER_AGENT, authStr, HEADER_CONNECTION);
				}else{
					sendStr = String.format(Locale.US, "%s%s%s\r\n\r\n", hostStr, HEADER_USER_AGENT, HEADER_CONNECTION);
				}

				out.write(new String(sendStr.getBytes(),"UTF-8"));

				out.flush();

				socket.setReceiveBufferSize(BUFFER_SIZE);
				socket.setKeepAlive(true);

				int tag = 0; //0: HTTP response header 1: frame header 2: waiting for frame data

				// Holds unparsed bytes across reads; consumed bytes are removed by copying the
				// rest out and re-appending, so the next item always begins at offset 0.
				ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
				byte[] buff = new byte[BUFFER_SIZE];

				InputStream inn = socket.getInputStream();
				inn.mark(BUFFER_SIZE);
				ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
				ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();
				while(_bIsPlaying){
					// Blocks until data arrives, end of stream (-1 ends the loop and returns true)
					// or a closed socket (IOException).
					int size = inn.read(buff);
					if(size < 0) break;

					// Only a zero-length read gets here; it waits 100 ms and reads again.
					if(size <= 0){
						try {
							LogEx.i(TAG, "Live wait for more data.");
							Thread.sleep(100);
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {

						if(tag == 0){
							if(ringBuff.appendData(buff, size)){
								int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
								if(pos != -1) {
									// skip the "\r\n\r\n" terminating the HTTP headers
									pos += 4;

									byte[] headersData = ringBuff.subdataWithRange(0, pos);
									String[] statusLine = getStatusLine(headersData);
									// A missing status line counts as success; otherwise element 1
									// of it must contain "200".
									if(statusLine == null || statusLine[1].contains("200")) {
										// Bytes after the headers already belong to the frame
										// stream, so they stay at the start of the buffer.
										byte[] tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
										ringBuff.clearData();
										ringBuff.appendData(tmpData, tmpData.length);
										// This is reported once the reply status is known.
										_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);
										tag = 1;
									}else{
										ringBuff.clearData();
										LogEx.i(TAG, "Live connection status is not 200 OK.");
										_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
										return false;
									}
								}
								else if(ringBuff.length() > MAX_FRAME_SIZE) {
									// No header terminator within MAX_FRAME_SIZE bytes ends the
									// request with no listener report.
									ringBuff.clearData();
									LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
									return false;
								}
							}
						}else if(tag == 1){//read header

							if(ringBuff.appendData(buff, size)){
								// Extracts as many whole frames as the buffer holds; every break
								// leaves the partial frame at offset 0 for the next read.
								while(true) {
									int curSize = ringBuff.length();
									if(curSize < 8){
										break;
									}

									// little-endian stream type id and header length
									byte[] tmpFourData = ringBuff.subdataWithRange(0, 4);
									// Little-endian, e.g. bytes 0x02 0x01 0x00 0x00 give 0x0102 =
									// 258.
									int streamType = (((tmpFourData[0] & 0xFF)) |
											((tmpFourData[1] & 0xFF) << 8)  |
											((tmpFourData[2] & 0xFF) << 16) |
											((tmpFourData[3] & 0xFF) << 24));

									tmpFourData = ringBuff.subdataWithRange(4, 8);
									int headerLength = (((tmpFourData[0] & 0xFF)) |
											((tmpFourData[1] & 0xFF) << 8)  |
											((tmpFourData[2] & 0xFF) << 16) |
											((tmpFourData[3] & 0xFF) << 24));

									// Waits until the whole fixed-size header for the type is
									// buffered before setHeader reads it; an unknown type ends the
									// request.
									if(streamType == ApproStreamAudioHeader._STREAM_AUDIO){ // audio header
										if(curSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH){
											break;
										}
									}else if(streamType == ApproStreamVideoHeader._STREAM_VIDEO){ // video header
										if(curSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH){
											break;
										}
									}else{
										LogEx.i(TAG, String.format(Locale.US, "Live received unknown streaming type:%d", streamType));
										return false;
									}

									int minHeaderLength = (streamType == ApproStreamAudioHeader._STREAM_AUDIO) ? ApproStreamAudioHeader._AUDIO_HEADER_LENGTH : ApproStreamVideoHeader._VIDEO_HEADER_LENGTH;
									// The declared header length must cover the fixed header and
									// fit in one frame, or the ranges below would fall outside the
									// buffer.
									if(headerLength < minHeaderLength || headerLength > MAX_FRAME_SIZE){
										LogEx.i(TAG, String.format(Locale.US, "Live received invalid header length:%d", headerLength));
										return false;
									}
									if(curSize < headerLength){
										break;
									}

									byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLength);

									boolean isAudioData = false;
									int posOfSOI = headerLength;
									int lengthOfImage = 0;
									int devID = 0;
									int currentPos = posOfSOI;
									// Payload bytes buffered so far, after the header.
									int leftLength = ringBuff.length() - posOfSOI;
									if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
										videoHeader.setHeader(tmpHeaderData);
										lengthOfImage = (int)videoHeader.lDataLength;
										isAudioData = false;
										devID = videoHeader.sDevID;
									} else if(streamType == ApproStreamAudioHeader._STREAM_AUDIO){
										audioHeader.setHeader(tmpHeaderData);
										lengthOfImage = (int)audioHeader.lDataLength;

										isAudioData = true;
										devID = audioHeader.sDevID;
									}

									// Header plus payload must fit in MAX_FRAME_SIZE, e.g. with a
									// 40-byte header the payload may be at most MAX_FRAME_SIZE -
									// 40; a negative value from the int cast is rejected too.
									if(lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - headerLength){
										LogEx.i(TAG, String.format(Locale.US, "Live received invalid data length:%d", lengthOfImage));
										return false;
									}

									// Incomplete payload: the header stays in place and state 2
									// waits for more bytes.
									if(leftLength < lengthOfImage) {
										tag = 2;
										break;
									}

									byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
									currentPos += lengthOfImage;

									// Delivery is skipped once stop has cleared the flag; the
									// callback gets the payload, the raw header bytes and whether
									// it is audio.
									if(tmpData != null && _bIsPlaying){
										OnReceiveData(tmpData, tmpHeaderData, isAudioData);
									}
									// Removes header and payload, e.g. a 40-byte header and
									// 1000-byte payload taken from 1500 buffered bytes leave 460.
									tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
									ringBuff.clearData();
									ringBuff.appendData(tmpData, tmpData.length);
									int len = ringBuff.length();
								}
							}
						}else if(tag == 2){
							// Re-parses the pending frame from offset 0 with the new bytes, using
							// the same checks as state 1; each continue just reads more data.
							if(ringBuff.appendData(buff, size)) {
								int curSize = ringBuff.length();
								if(curSize < 8){
									tag = 1;
									continue;
								}

								byte[] tmpFourData = ringBuff.subdataWithRange(0, 4);
								int streamType = (((tmpFourData[0] & 0xFF)) |
										((tmpFourData[1] & 0xFF) << 8)  |
										((tmpFourData[2] & 0xFF) << 16) |
										((tmpFourData[3] & 0xFF) << 24));

								tmpFourData = ringBuff.subdataWithRange(4, 8);
								int headerLength = (((tmpFourData[0] & 0xFF)) |
										((tmpFourData[1] & 0xFF) << 8)  |
										((tmpFourData[2] & 0xFF) << 16) |
										((tmpFourData[3] & 0xFF) << 24));

								if(streamType == ApproStreamAudioHeader._STREAM_AUDIO){ // audio header
									if(curSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH){
										continue;
									}
								}else if(streamType == ApproStreamVideoHeader._STREAM_VIDEO){ // video header
									if(curSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH){
										continue;
									}
								}else{
									LogEx.i(TAG, String.format(Locale.US, "Live unknown streaming type:%d", streamType));
									return false;
								}
								int minHeaderLength = (streamType == ApproStreamAudioHeader._STREAM_AUDIO) ? ApproStreamAudioHeader._AUDIO_HEADER_LENGTH : ApproStreamVideoHeader._VIDEO_HEADER_LENGTH;
								if(headerLength < minHeaderLength || headerLength > MAX_FRAME_SIZE){
									LogEx.i(TAG, String.format(Locale.US, "Live invalid header length:%d", headerLength));
									return false;
								}
								if(curSize < headerLength){
									continue;
								}
								byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLength);

								boolean isAudioData = false;
								int posOfSOI = headerLength;
								int lengthOfImage = 0;
								int devID = 0;
								int currentPos = posOfSOI;
								int leftLength = ringBuff.length() - posOfSOI;
								if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
									videoHeader.setHeader(tmpHeaderData);
									lengthOfImage = (int)videoHeader.lDataLength;
									isAudioData = false;
									devID = videoHeader.sDevID;
								} else if(streamType == ApproStreamAudioHeader._STREAM_AUDIO){
									audioHeader.setHeader(tmpHeaderData);
									lengthOfImage = (int)audioHeader.lDataLength;

									isAudioData = true;
									devID = audioHeader.sDevID;
								}

								if(lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - headerLength){
									LogEx.i(TAG, String.format(Locale.US, "Live invalid data length:%d", lengthOfImage));
									return false;
								}

								if(leftLength < lengthOfImage) {
									tag = 2;
									continue;
								}

								byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
								currentPos += lengthOfImage;

								if(tmpData != null && _bIsPlaying){
									OnReceiveData(tmpData, tmpHeaderData, isAudioData);
								}
								tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
								ringBuff.clearData();
								ringBuff.appendData(tmpData, tmpData.length);
								// One frame is handled per read here; further whole frames left
								// buffered are parsed by the state 1 loop after the next read
								// appends data.
								tag = 1;
							}
						}

					}
				}
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				// A name-resolution failure is reported as a connection error.
				_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
			} catch (IOException e) {
				e.printStackTrace();
				// A stop closes the socket to end the read, which is no failure.
				if (_bIsPlaying) _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
			} finally {
				LogEx.i(TAG, "Appro2020_Live is leaving...");
			}


		// Reached after end of stream, a stop or a caught exception.
		return true;
	}

	/**
	 * Runs on the timer thread every MAINTAIN_TIMER_INTERVAL ms with the current live ID; the
	 * reply is ignored.
	 */
	private class MaintainLiveIDTask extends TimerTask{

		@Override
		public void run() {
			String path = String.format(COMMAND_LIVE_MAINTAIN_ID, getLiveID());
			httpRequest(_host, _port, path, null);
			LogEx.i(TAG, "Maintain called.");
		}

	}

	@Override
	public void run() {
		String liveID = doGetID();
		if(liveID == null){
			_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
		}else{
			setLiveID(liveID);
			// The timer or task may be gone if stopStream ran meanwhile; schedule throws
			// IllegalStateException for a cancelled timer or task, and that is only logged.
			if(_timer != null && _mainIDTask != null) {
				try {
					_timer.schedule(_mainIDTask, MAINTAIN_TIMER_INTERVAL, MAINTAIN_TIMER_INTERVAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On false the socket stays open until disconnect or the next sendLiveRequest closes
			// it.
			if(sendLiveRequest()){
				// a newer reader, if one plays, has closed this one's socket and holds its own
				if(socket != null && !_bIsPlaying){
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				LogEx.i(TAG, "Leaving Appro2020_LiveClient.");
			}
		}
	}

}
