/*
 * Pulls a live audio and video stream from a networked device over plain HTTP and hands each frame
 * to OnReceiveData. startStream creates a daemon Timer and a refresh task, then connect starts a
 * reader thread that runs run(). run obtains a live ID (doGetID), schedules the periodic ID
 * refresh, and then blocks in sendLiveRequest. sendLiveRequest sends a GET, strips the HTTP
 * response header, and splits the byte stream into length-prefixed frames. The _bIsPlaying flag is
 * shared by the caller thread and the reader thread, and stopStream or disconnect end the session
 * by clearing it.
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

public class Appro322L_LiveClient extends Appro322L_StreamSource implements Runnable {
    public static final String TAG = "Appro322L_LiveClient";

    /**
     * Set by connect and cleared by disconnect; the read loop and each frame delivery check it, so
     * clearing it ends streaming at the next pass.
     */
    private boolean _bIsPlaying = false;
    /**
     * Reader thread running run(); null until connect starts one, and reset to null by disconnect.
     */
    private volatile Thread _threadStreamSource;
    /**
     * A cancelled java.util.Timer cannot be reused, so stopStream drops it and the next
     * startStream builds a fresh one.
     */
    private volatile Timer _timer = null;
    /**
     * Also cannot be rescheduled once cancelled, which is why it is recreated alongside the timer.
     */
    private volatile MaintainLiveIDTask _mainIDTask = null;

    /**
     * Written by the reader thread in run() and read by the timer thread in MaintainLiveIDTask,
     * hence the synchronized accessors.
     */
    private volatile String _liveID = null;
    public synchronized void setLiveID(String id) {
        _liveID = id;
    }
    public synchronized String getLiveID() {
        return _liveID;
    }

    @Override
    public void startStream() {
        LogEx.i(TAG, "Live startStream()");

        // A second startStream keeps the existing timer and task rather than creating duplicates.
        if (_timer == null) {
            _timer = new Timer(true);
        }

        if (_mainIDTask == null) {
            _mainIDTask = new MaintainLiveIDTask();
        }

        // Must come after the timer and task exist, because run() only schedules the refresh when
        // both are non-null.
        connect();
    }

    @Override
    public void stopStream() {
        LogEx.i(TAG, "Live stopStream()");
        // The timer is cancelled before disconnecting, so no refresh request fires for a session
        // that is ending.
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

    @Override
    public void connect() {
        // Prevents a second reader thread while one session is still marked as playing.
        if (!_bIsPlaying) {
            _bIsPlaying = true;
            _threadStreamSource = new Thread(this);
            _threadStreamSource.start();
        }
    }

    @Override
    public void disconnect() {
        // Does nothing if no reader was started. The interrupt wakes the 100 ms sleep in the read
        // loop, but a blocking socket read keeps waiting until data arrives or the socket closes.
        if (_threadStreamSource != null) {
            _bIsPlaying = false;
            // interrupt
            _threadStreamSource.interrupt();
            _threadStreamSource = null;
        }
    }

    /**
     * Makes at most three login attempts 10 ms apart and stops early when the response is "1". It
     * then requests the ID unless the last login response was "0" or the failure marker. For
     * example, responses "2", "2", "2" still lead to an ID request. Returns null when no ID was
     * obtained.
     */
    public String doGetID() {
        String retValue = null;
        String strRet = null;
        int nConnectCnt = 0;

        do {
            nConnectCnt++;
            // The counter is checked at the top, so counts 1 to 3 run the body and count 4 breaks
            // out.
            if (3 < nConnectCnt)
                break;

            LogEx.i(TAG, String.format(Locale.US, "Live %dth connecting...", nConnectCnt));

            // login
            strRet = httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
            if (strRet.compareTo("1") == 0) {
                break;
            }
            try {
                // The interrupt is only logged, so a disconnect during login does not cut short
                // the remaining attempts.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        // request the live ID
        if (!"0".equals(strRet) && !HTTP_REQUEST_FAIL.equals(strRet)) {
            // The response body itself becomes the live ID unless the request reports the failure
            // marker.
            strRet = httpRequest(_host, _port, COMMAND_LIVE_GET_LIVE_ID, COMMAND_LIVE_GET_LIVE_ID_KEY);
            if (!HTTP_REQUEST_FAIL.equals(strRet)) {
                retValue = strRet;
            }
        }

        return retValue;
    }

    /**
     * Kept as a field so a later call can close an earlier socket, and so run() can close it once
     * streaming returns.
     */
    private Socket socket = null;
    /**
     * Returns false on stream protocol errors: a non-200 status, an unterminated or oversized
     * header, an unknown stream type, or bad lengths. Returns true when the flag is cleared, at
     * end of stream, and on resolution or I/O errors. run() closes the socket only on true.
     */
    public boolean sendLiveRequest() {
        LogEx.i(TAG, "Appro322L_Live is starting...");
        try {
            SocketAddress sc_add;
            try{
                // Resolution failure returns true without ever opening a socket.
                InetAddress serverAddr = InetAddress.getByName(_host);
                sc_add = new InetSocketAddress(serverAddr, _port);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                return true;
            } catch(IOException e1 ) {
                e1.printStackTrace();
                return true;
            }

            try {
                // Closes any socket left over from an earlier call before opening a new one.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = new Socket();
                // Throws IOException if the device does not accept within 5000 ms; the outer catch
                // turns that into a true return.
                socket.connect(sc_add, 5000);

                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // Uses the live ID stored by run() before this method is called.
                String path = String.format(DEVICE_DNR322L_CONNECTION_URL_FORMAT, getLiveID());
                String strRequest = String.format(HTTP_GET_PATTERN, path);
                // send Get request
                out.write(new String(strRequest.getBytes(), "UTF-8"));
                out.flush();

                String strRequestHeader = String.format(HEADER_HOST, _host);
                String strBasicAuthorization = null;

                // Basic authorization is sent only when both the user name and the password are
                // non-empty. NO_WRAP keeps the Base64 text on one line, since a line break would
                // end the header early.
                if (!_userName.isEmpty() && !_password.isEmpty()) {
                    String userPwd = String.format(Locale.US, "%s:%s", _userName, _password);
                    strBasicAuthorization = "Authorization: Basic " + Base64.encodeToString(userPwd.getBytes(), Base64.NO_WRAP) + "\r\n";
                }
                if (strBasicAuthorization != null) {
                    // The trailing "\r\n\r\n" closes the request so the device starts answering.
                    strRequestHeader = String.format(Locale.US, "%s%s%s%s\r\n\r\n", strRequestHeader, HEADER_USER_AGENT, strBasicAuthorization, HEADER_CONNECTION);
                } else {
                    strRequestHeader = String.format(Locale.US, "%s%s%s\r\n\r\n", strRequestHeader, HEADER_USER_AGENT, HEADER_CONNECTION);
                }

                out.write(new String(strRequestHeader.getBytes(), "UTF-8"));
                out.flush();
                // Success is reported once the request is sent, before the response status has
                // been read.
                _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);

                socket.setReceiveBufferSize(BUFFER_SIZE);
                socket.setKeepAlive(true);

                // Parser state: 0 means waiting for the end of the HTTP response header, 1 means
                // parsing frames, and 2 means the last frame header was seen but its payload was
                // incomplete.
                int tag = 0;
                // Accumulates unparsed bytes, and every complete frame is cut from its start.
                // Parsing runs only when appendData reports true.
                ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
                byte[] buff = new byte[BUFFER_SIZE];
                int len = 0;
                InputStream inn = socket.getInputStream();
                inn.mark(BUFFER_SIZE);

                ApproStreamVideoHeader streamVideoHeader = new ApproStreamVideoHeader();
                ApproStreamAudioHeader streamAudioHeader = new ApproStreamAudioHeader();

                while (_bIsPlaying) {
                    // A -1 from read means end of stream and leaves the loop with true; 0 means
                    // sleep 100 ms and read again.
                    if (0 >= (len = inn.read(buff))) // no data yet
                    {
                        if (len < 0) break;
                        try {
                            LogEx.i(TAG, "Live wait for more data.");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Check HTTP header
                    if (tag == 0) {
                        if (ringBuff.appendData(buff, len)) {
                            // pos is the start of the terminator, and +4 moves past it. A match at
                            // 96 makes bytes 0 to 99 the header, and frame data starts at 100.
                            int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                            // HTTP Header has been received completely
                            if (-1 != pos) {
                                pos += 4;
                                byte[] tmpHeaderData = ringBuff.subdataWithRange(0, pos);

                                // Index 1 holds the status code. A null result skips the check and
                                // streaming continues.
                                String strStatusLine[] = getStatusLine( tmpHeaderData);
                                if (null != strStatusLine) {
                                    // if not "200 OK", stop streaming.
                                    if (!strStatusLine[1].contains("200")) {
                                        ringBuff.clearData();
                                        LogEx.i(TAG, "Live connection status is not 200 OK.");
                                        return false;
                                    }
                                }

                                // keep only the data after the HTTP header
                                byte[] tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
                                // Bytes after the header may already belong to the first frame, so
                                // they are kept. They are parsed on the next read, when the tag 1
                                // branch appends the new chunk.
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);
                                tag = 1;
                            } else if (ringBuff.length() > MAX_FRAME_SIZE) {
                                ringBuff.clearData();
                                LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
                                return false;
                            }
                        }
                    } else if (tag == 1) {
                        if (ringBuff.appendData(buff, len)) {
                            do {
                                // Each frame starts with a 4-byte little-endian stream type and a
                                // 4-byte little-endian total header length, followed by the rest
                                // of the header and then the payload. Bytes 40 00 00 00 decode as
                                // 64.
                                int nBufLength = ringBuff.length();
                                if (nBufLength < 8) break;
                                byte[] value = ringBuff.subdataWithRange(0, 4);
                                int streamType = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                                        | ((value[2] & 0xff) << 16)
                                        | ((value[3] & 0xff) << 24);

                                value = ringBuff.subdataWithRange(4, 8);
                                int lengthOfHeader = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                                        | ((value[2] & 0xff) << 16)
                                        | ((value[3] & 0xff) << 24);

                                if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) { // video frame
                                    // Waits until at least the fixed header size for this type is
                                    // buffered before setHeader parses it.
                                    if (nBufLength < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) break;
                                } else if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) { // audio frame
                                    if (nBufLength < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) break;
                                } else {
                                    LogEx.i(TAG, String.format(Locale.US, "Live received unknown streaming type:%d", streamType));
                                    return false;
                                }

                                // The lower bound covers the two 8-byte prefix fields, and the
                                // upper bound rejects values the buffer could never hold.
                                if (lengthOfHeader < 8 || lengthOfHeader > MAX_FRAME_SIZE) {
                                    LogEx.i(TAG, String.format(Locale.US, "Live received invalid header length:%d", lengthOfHeader));
                                    return false;
                                }
                                // The full header is not buffered yet, so the loop waits for more
                                // data with the buffer left unchanged.
                                if (nBufLength < lengthOfHeader) break;

                                byte[] tmpHeaderData = ringBuff.subdataWithRange(0, lengthOfHeader);
                                int posOfSOI = lengthOfHeader;
                                int currentPos = posOfSOI;
                                int lengthOfImage = 0;
                                // remainLen is the number of bytes already buffered after the
                                // header that belong to this frame's payload.
                                int remainLen = ringBuff.length() - posOfSOI;
                                int sDevID = 0;

                                int type = _TYPE_VIDEO;
                                if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
                                    streamVideoHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int) streamVideoHeader.lDataLength;
                                    type = _TYPE_VIDEO;
                                    sDevID = streamVideoHeader.sDevID;
                                } else if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) {
                                    streamAudioHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int) streamAudioHeader.lDataLength;
                                    type = _TYPE_AUDIO;
                                    sDevID = streamAudioHeader.sDevID;
                                }

                                // Header plus payload must fit MAX_FRAME_SIZE. With a 64-byte
                                // header the payload may be at most MAX_FRAME_SIZE - 64, and
                                // writing it as a subtraction avoids int overflow.
                                if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - lengthOfHeader) {
                                    LogEx.i(TAG, String.format(Locale.US, "Live received invalid data length:%d", lengthOfImage));
                                    return false;
                                }

                                // The buffer is left intact, so the whole header is re-parsed once
                                // more bytes arrive.
                                if (remainLen < lengthOfImage) {
                                    tag = 2;
                                    break;
                                }

                                byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                                currentPos += lengthOfImage;

                                if (null != tmpData && _bIsPlaying) {
                                    // The payload and its raw header are delivered together; the
                                    // boolean marks audio frames.
                                    OnReceiveData(tmpData, tmpHeaderData, (type == _TYPE_AUDIO));
                                }

                                // Compacts the buffer so the next frame starts at offset 0, then
                                // loops to extract any further complete frames from the same read.
                                tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);
                            } while (true);
                        }
                    } else if (tag == 2) {
                        // Same framing rules as tag 1, but at most one frame is delivered per read
                        // before returning to tag 1. With fewer than 8 bytes buffered it returns
                        // to tag 1 at once.
                        if (ringBuff.appendData(buff, len)) {
                            do {
                                int nBufLength = ringBuff.length();
                                if (nBufLength < 8) {
                                    tag = 1;
                                    break;
                                }
                                byte[] value = ringBuff.subdataWithRange(0, 4);
                                int streamType = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                                        | ((value[2] & 0xff) << 16)
                                        | ((value[3] & 0xff) << 24);

                                value = ringBuff.subdataWithRange(4, 8);
                                int lengthOfHeader = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                                        | ((value[2] & 0xff) << 16)
                                        | ((value[3] & 0xff) << 24);

                                if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) { // video frame
                                    if (nBufLength < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
                                        break;
                                    }
                                } else if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) { // audio frame
                                    if (nBufLength < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
                                        break;
                                    }
                                } else {
                                    LogEx.i(TAG, String.format(Locale.US, "Live unknown streaming type:%d", streamType));
                                    return false;
                                }

                                if (lengthOfHeader < 8 || lengthOfHeader > MAX_FRAME_SIZE) {
                                    LogEx.i(TAG, String.format(Locale.US, "Live invalid header length:%d", lengthOfHeader));
                                    return false;
                                }
                                if (nBufLength < lengthOfHeader) {
                                    break;
                                }

                                byte[] tmpHeaderData = ringBuff.subdataWithRange(0, lengthOfHeader);
                                int posOfSOI = lengthOfHeader;
                                int currentPos = posOfSOI;
                                int lengthOfImage = 0;
                                int remainLen = ringBuff.length() - posOfSOI;
                                int sDevID = 0;

                                int type = _TYPE_VIDEO;
                                if (streamType == ApproStreamVideoHeader._STREAM_VIDEO) {
                                    streamVideoHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int) streamVideoHeader.lDataLength;
                                    type = _TYPE_VIDEO;
                                    sDevID = streamVideoHeader.sDevID;
                                } else if (streamType == ApproStreamAudioHeader._STREAM_AUDIO) {
                                    streamAudioHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int) streamAudioHeader.lDataLength;
                                    type = _TYPE_AUDIO;
                                    sDevID = streamAudioHeader.sDevID;
                                }

                                if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - lengthOfHeader) {
                                    LogEx.i(TAG, String.format(Locale.US, "Live invalid data length:%d", lengthOfImage));
                                    return false;
                                }

                                if (remainLen < lengthOfImage) {
                                    // Stays in state 2 until the payload is complete.
                                    break;
                                }

                                byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                                currentPos += lengthOfImage;

                                if (null != tmpData && _bIsPlaying) {
                                    OnReceiveData(tmpData, tmpHeaderData, (type == _TYPE_AUDIO));
                                }

                                tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);

                                // Any further buffered frames are parsed on the next read, under
                                // tag 1.
                                tag = 1;
                                break;
                            } while (true);
                        }
                    }
                }

                // Reached when the flag was cleared or the device closed the stream.
                return true;
            } catch (java.net.UnknownHostException e) {
                e.printStackTrace();
                return true;
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return true;
            }
        } finally {
            LogEx.i(TAG, "Appro322L_Live is leaving...");
        }
    }

    /**
     * Sends the refresh request on the timer thread with the current ID; its response is ignored.
     */
    private class MaintainLiveIDTask extends TimerTask {
        @Override
        public void run() {
            // refresh the live ID
            String path = String.format(COMMAND_LIVE_MAINTAIN_ID, getLiveID());
            httpRequest(_host, _port, path, null);

            LogEx.i(TAG, "Maintain called.");
        }
    }

    @Override
    public void run() {
        // Runs on the reader thread: get the ID, schedule the refresh, then stream until
        // sendLiveRequest returns.
        String id = doGetID();
        if (id == null) {
            // The thread ends here with _bIsPlaying still true, so connect will not start a new
            // reader until disconnect clears it.
            _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
            return;
        } else {
            setLiveID(id);
        }

        // Only schedules when startStream created both. Timer.schedule throws
        // IllegalStateException for a cancelled timer or an already scheduled task, which is
        // caught here.
        if (_timer != null && _mainIDTask != null) {
            try {
                _timer.schedule(_mainIDTask, MAINTAIN_TIMER_INTERVAL, MAINTAIN_TIMER_INTERVAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Blocks for the whole streaming session.
        boolean ret = sendLiveRequest();
        if (ret == true) {
            // a newer reader, if one plays, has closed this one's socket and holds its own
            if(socket != null && !_bIsPlaying){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LogEx.i(TAG, "Leaving Appro322L_LiveClient.");
        }
    }

}
