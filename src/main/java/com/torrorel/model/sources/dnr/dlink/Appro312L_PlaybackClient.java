/*
 * Plays back recorded video and audio for one channel and time range from a device at _host:_port.
 * startStream stores the channel and times, stops any earlier run and starts a thread that runs
 * run(). That thread logs in to get a playback ID, checks that the start time falls inside a
 * recording, sends a search command, then reads length-prefixed frames over a raw socket and
 * passes each payload to OnReceiveData. The same playback ID is used by the HTTP control commands
 * (play, pause, speed, goto, stop) and by the recorded-minute calendar query. A fair one-permit
 * semaphore lets only one playback thread at a time run the stream, the volatile _bIsPlaying flag
 * is how disconnect stops the reader, and the recording mode is cached in a static field that all
 * instances share.
 */
package com.torrorel.model.sources.dnr.dlink;

import android.util.Base64;

import com.jalsalor.utils.BitArrayBufferEx;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * The class is the Runnable of its own playback thread; the host, port, credentials, listener,
 * HTTP helpers and command formats it uses are not declared here and are inherited from
 * Appro312L_StreamSource.
 */
public class Appro312L_PlaybackClient extends Appro312L_StreamSource implements Runnable {

    //--------------------------------------------------------------------------
    // Constant(s)
    //--------------------------------------------------------------------------
    public static final String TAG = "Appro312L_PlaybackClient";

    /**
     * Profile number written into the stream command that sendPlaybackRequest builds, next to the
     * playback ID and channel mask.
     */
    public static final int PLAYBACK_PROFILE = 1;

    /**
     * Because this is static, every instance shares the last mode that doCheckRecordingMode read.
     * doSetRecordingModeAuto decides its toggle from it, and setRecordingMode does not update it.
     */
    private static ApproClientDefines.ApproDeviceRecordingMode _mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;

    //--------------------------------------------------------------------------
    // Variable(s)
    //--------------------------------------------------------------------------
    private int _channelNo;
    /**
     * Times in the form "year/month/day hour:minute", since they are split on the space, '/' and
     * ':'. startStream() without arguments restarts playback only when both are set.
     */
    private String _playStartTime = null;
    private String _playEndTime = null;

    /**
     * Nine comma-separated 0/1 flags with a 1 at the position equal to the channel; for example,
     * channel 2 gives "0,0,1,0,0,0,0,0,0". The search and stream commands use it.
     */
    private String _playChannelsString = null;
    /**
     * The channel number as decimal text, sent in the minute-list queries of
     * doCheckDateTimeForPlayback.
     */
    private String _playChannelString = null;

    /**
     * Acquired at the top of run() and released on each of its exits, so a thread started by a new
     * connect waits until the previous thread has finished.
     */
    private volatile Semaphore available = new Semaphore(1, true);

    /**
     * Set by connect before the thread starts and cleared only by disconnect. It blocks a second
     * connect and keeps the frame read loop running.
     */
    private volatile boolean _bIsPlaying = false;

    /**
     * Session ID from doGetID. While it is null every do* control command returns null without
     * sending anything.
     */
    private volatile String _playbackID = null;
    private volatile Thread _threadStreamSource;

    /**
     * Opened by sendPlaybackRequest on the playback thread. disconnect closes it from another
     * thread so that a blocked read ends with an IOException.
     */
    private volatile Socket socket = null;

    /**
     * Set only in getRecordedMins when that method obtains a new ID. It is cancelled and cleared
     * by stopStream and invalidateGetPlayIDTimer.
     */
    private volatile Timer _timer = null;


    @Override
    public void startStream() {
        // Playback restarts only when both times are already stored, for example from an earlier
        // three-argument call.
        if (_playStartTime != null && _playEndTime != null)
            this.startStream(_channelNo, _playStartTime, _playEndTime);
    }

    /**
     * Stops any running playback first. Through disconnect this clears _bIsPlaying, so the connect
     * call at the end is not ignored as "already playing".
     */
    public void startStream(final int nCh, String startTime, String endTime) {
        this.stopStream();
        _playStartTime = startTime;
        _playEndTime = endTime;
        _channelNo = nCh;

        _playChannelString = "" + _channelNo;

        // Only channels 0 to 8 get a flag; any other channel number produces nine zeros.
        _playChannelsString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d",
                (_channelNo == 0 ? 1 : 0),
                (_channelNo == 1 ? 1 : 0),
                (_channelNo == 2 ? 1 : 0),
                (_channelNo == 3 ? 1 : 0),
                (_channelNo == 4 ? 1 : 0),
                (_channelNo == 5 ? 1 : 0),
                (_channelNo == 6 ? 1 : 0),
                (_channelNo == 7 ? 1 : 0),
                (_channelNo == 8 ? 1 : 0));

        this.connect();
    }


    @Override
    public void stopStream() {
        LogEx.i(TAG, "stopStream()");

        if(_timer != null){
            _timer.cancel();
            _timer = null;
        }

        this.disconnect();
    }

    /**
     * Same cancellation as stopStream, but done under the instance lock and without touching the
     * playback thread or socket.
     */
    void invalidateGetPlayIDTimer() {
        synchronized (this) {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    /**
     * Chooses RM_Always only when the cached _mode is RM_Off and RM_Off otherwise. It matches the
     * device only after doCheckRecordingMode has refreshed the cache.
     */
    public void doSetRecordingModeAuto() {
        if (_mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off) {
            this.setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
        } else {
            this.setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
        }
    }

    public void setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode mode) {
        // The enum ordinal is the number sent to the device, so changing the order of
        // ApproDeviceRecordingMode changes what is requested.
        String strCmd = String.format(COMMAND_PLAYBACK_RECORDING_CMD, mode.ordinal());

        // get() blocks the calling thread until the request completes. Interruption and execution
        // failures are only printed, so the caller learns nothing of the outcome.
        try {
            (new httpRequestAsync()).execute(_host, String.valueOf(_port), strCmd).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each do* command below follows the same pattern. It returns null when there is no playback
     * ID; otherwise it formats the command with the ID and returns what httpRequest extracts for
     * that command's key.
     */
    public String doPlay() {
        if (_playbackID == null) return null;

        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_PLAY, this._playbackID);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_KEY);

        return returnData;
    }

    /**
     * timeToJump goes into the command unchanged; gotoTime decides from the reply whether the jump
     * worked.
     */
    public String doGoto(int timeToJump) {
        if (_playbackID == null) return null;
        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_TIME_JUMP, this._playbackID, timeToJump);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY);

        return returnData;
    }

    /**
     * rate is sent as given; playSpeed converts speeds into the rate codes used here.
     */
    public String doSpeed(String rate) {
        if (_playbackID == null) return null;
        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_SPEED, this._playbackID, rate);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_SPEED_KEY);

        return returnData;
    }

    public String doPause() {
        if (_playbackID == null) return null;
        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_PAUSE, this._playbackID);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PAUSE_KEY);

        return returnData;
    }

    public String doStop() {
        if (_playbackID == null) return null;
        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_STOP, this._playbackID);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_STOP_KEY);

        return returnData;
    }

    /**
     * Package-private status query; like the other control commands it needs a playback ID.
     */
    String doCheckPlayStatus() {
        if (_playbackID == null) return null;
        String returnData = null;

        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_PLAY_STATUS, this._playbackID);
        returnData = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY);

        return returnData;
    }
    public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD);
        String response = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY);

        ApproClientDefines.ApproDeviceRecordingMode mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;

        // A failed request leaves _mode unchanged and returns RM_Off. Otherwise 0 maps to RM_Off,
        // 1 to RM_Always and any other number to RM_Off, and that result is cached in _mode.
        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (!response.equals(HTTP_REQUEST_FAIL)) {
            switch(Integer.valueOf(response)) {
                case 0:
                    mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
                    break;
                case 1:
                    mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Always;
                    break;
            }

            _mode = mode;
        }

        return mode;
    }

    /**
     * map is one lowercase hex digit whose bits 0 to 3 stand for channels 1 to 4. For example, "b"
     * is binary 1011 and matches channels 1, 2 and 4, and "5" (0101) matches channels 1 and 3.
     * "0", uppercase digits and longer strings match nothing.
     */
    boolean checkChannelFromChannelMap(String map, int ch) {
        if (map.equals("1")) {
            return ch == 1;
        } else if (map.equals("2")) {
            return ch == 2;
        } else if (map.equals("3")) {
            return ch == 1 || ch == 2;
        } else if (map.equals("4")) {
            return ch == 3;
        } else if (map.equals("5")) {
            return ch == 1 || ch == 3;
        } else if (map.equals("6")) {
            return ch == 2 || ch == 3;
        } else if (map.equals("7")) {
            return ch == 1 || ch == 2 || ch == 3;
        } else if (map.equals("8")) {
            return ch == 4;
        } else if (map.equals("9")) {
            return ch == 1 || ch == 4;
        } else if (map.equals("a")) {
            return ch == 2 || ch == 4;
        } else if (map.equals("b")) {
            return ch == 1 || ch == 2 || ch == 4;
        } else if (map.equals("c")) {
            return ch == 3 || ch == 4;
        } else if (map.equals("d")) {
            return ch == 1 || ch == 3 || ch == 4;
        } else if (map.equals("e")) {
            return ch == 2 || ch == 3 || ch == 4;
        } else if (map.equals("f")) {
            return ch == 1 || ch == 2 || ch == 3 || ch == 4;
        }

        return false;
    }

    /**
     * Speeds 32000, 16000, 8000, 4000, 2000 and 1000 map to the rate codes "132", "116", "108",
     * "104", "102" and "1". The return value is the speed the device reports, not just the one
     * requested.
     */
    public int playSpeed(int speed) {
        String speedrate = null;
        switch(speed) {
            case 32000:
                speedrate = "132";
                break;
            case 16000:
                speedrate = "116";
                break;
            case 8000:
                speedrate = "108";
                break;
            case 4000:
                speedrate = "104";
                break;
            case 2000:
                speedrate = "102";
                break;
            case 1000:
                speedrate = "1";
                break;
        }

        String retStatus = doSpeed(speedrate);
        // 0 is returned when there is no playback ID, so no request was made.
        if (retStatus == null) return 0;

        int requireSpeed = speed;
        // When the device echoes a different code, that code is mapped back to a speed. For
        // example, asking for 4000 ("104") and receiving "102" returns 2000. An unrecognised code
        // returns 0, and so does non-numeric text, whose NumberFormatException is swallowed.
        if (!retStatus.equals(speedrate)) {
            try {
                requireSpeed = 0;
                int n = Integer.valueOf(retStatus).intValue();
                switch(n) {
                    case 132:
                        requireSpeed = 32000;
                        break;
                    case 116:
                        requireSpeed = 16000;
                        break;
                    case 108:
                        requireSpeed = 8000;
                        break;
                    case 104:
                        requireSpeed = 4000;
                        break;
                    case 102:
                        requireSpeed = 2000;
                        break;
                    case 1:
                        requireSpeed = 1000;
                        break;
                }
            } catch (NumberFormatException nfe) {
            }
        }

        return requireSpeed;
    }

    /**
     * Success is judged only by the reply having six comma-separated fields, such as
     * "2013,8,26,17,30,0"; the values themselves are not compared with the request.
     */
    public boolean gotoTime(int timeToJump) {
        String retTime = doGoto(timeToJump);
        if (retTime == null) return false;
        return retTime.split(",").length == 6;
    }

    /**
     * Returns true only when the start time falls inside one of the day's recordings. Each reply
     * carries rectime0, rectime1 … keys. When the next key is missing but fewer than the reported
     * total have been seen, another page is requested starting at that index.
     */
    private boolean doCheckDateTimeForPlayback() {
        String[] tokens = this._playStartTime.split(" ");
        String[] dateToken = tokens[0].split("/");
        String[] timeToken = tokens[1].split(":");

        int ch = 0;

        String response = null;

        // ch is 0 here, so the first page starts at record index 0; later pages pass the index i
        // in the same position.
        String strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, this._playbackID, this._playChannelString, ch, dateToken[0], dateToken[1], dateToken[2]);

        response = this.httpRequest(_host, _port, strCmd, null);

        int startY = Integer.valueOf(dateToken[0]);
        int startM = Integer.valueOf(dateToken[1]);
        int startD = Integer.valueOf(dateToken[2]);

        int starth = Integer.valueOf(timeToken[0]);
        int startm = Integer.valueOf(timeToken[1]);

        int totalRecord = 0;
        String retStr;

        // With no total key, totalRecord stays 0, so the first missing rectime key ends the search
        // with false.
        String ret = getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
        if (ret != null)
            totalRecord = Integer.valueOf(ret);

        String key;
        for (int i=0; ; ) {
            key = String.format(Locale.US, "rectime%d", i);
            retStr = getDataInKey(response, key);

            if (retStr == null) {
                // Check total record
                if (i >= totalRecord)
                    return false;
                else {
                    strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, this._playbackID, this._playChannelString, i, dateToken[0], dateToken[1], dateToken[2]);
                    response = this.httpRequest(_host, _port, strCmd, null);
                    // A page without the start key ends the loop, and the method returns false.
                    if (getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null)
                        break;
                }
            } else {
                // Each record reads "start;end", and each side holds six comma-separated date and
                // time fields. Records of any other shape are skipped.
                String[] startAndEnd = retStr.split(";");
                if (startAndEnd.length == 2) {
                    String thisStart = startAndEnd[0];
                    String thisEnd = startAndEnd[1];

                    String[] startTimeToken = thisStart.split(",");
                    String[] endTimeToken = thisEnd.split(",");

                    if (startTimeToken.length == 6) {
                        int thisStartY = Integer.valueOf(startTimeToken[0]);
                        int thisStartM = Integer.valueOf(startTimeToken[1]);
                        int thisStartD = Integer.valueOf(startTimeToken[2]);
                        int thisStarth = Integer.valueOf(startTimeToken[3]);
                        int thisStartm = Integer.valueOf(startTimeToken[4]);

                        int thisEndY = Integer.valueOf(endTimeToken[0]);
                        int thisEndM = Integer.valueOf(endTimeToken[1]);
                        int thisEndD = Integer.valueOf(endTimeToken[2]);
                        int thisEndh = Integer.valueOf(endTimeToken[3]);
                        int thisEndm = Integer.valueOf(endTimeToken[4]);


                        // Year, month, day and hour are each checked against the record's own
                        // range, and the minutes decide only at the boundary hours. Example: a
                        // start of 17:45 against a record 17:30;18:00 reaches the second branch
                        // (hour 17 equals the record's start hour and is below 18, and 45 >= 30)
                        // and returns true.
                        if (startY >= thisStartY && startY <= thisEndY) {
                            if (startM >= thisStartM && startM <= thisEndM) {
                                if (startD >= thisStartD && startD <= thisEndD) {
                                    if (starth >= thisStarth && starth <= thisEndh) {

                                        // Check whether the requested start time falls inside this recording
                                        // thisMin < curMin < thisMax

                                        if (starth > thisStarth && starth < thisEndh)
                                            return true;
                                        else if (starth == thisStarth && starth < thisEndh && startm >= thisStartm)
                                            return true;
                                        else if (starth > thisStarth && starth == thisEndh && startm <= thisEndm)
                                            return true;
                                        else if (starth == thisStarth && starth == thisEndh && startm >= thisStartm && startm <= thisEndm)
                                            return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // i advances only past a key that was found. After a new page is fetched, the same
                // index is looked up again in the new reply.
                i++;
            }
        }

        return false;
    }

    /**
     * Returns null when the start time lies in no recording. Otherwise it builds the search query
     * from the channel mask and both times, turning "2013/8/26 17:30" into six fields with the
     * seconds fixed at 0.
     */
    public String doGetRecEffectiveDateTimeCommandForPlayback() {
        if (this.doCheckDateTimeForPlayback() == false) {
            return null;
        }

        String[] tokens = this._playStartTime.split(" ");
        String[] dateToken = tokens[0].split("/");
        String[] timeToken = tokens[1].split(":");
        tokens = this._playEndTime.split(" ");
        String[] dateToken2 = tokens[0].split("/");
        String[] timeToken2 = tokens[1].split(":");
        //recstarttime=2013,8,26,17,30,0&recendtime=2013,8,26,18,0,0
        String recStartTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0",dateToken[0],dateToken[1],dateToken[2],timeToken[0],timeToken[1] );
        String recEndTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0",dateToken2[0],dateToken2[1],dateToken2[2],timeToken2[0],timeToken2[1] );

        return String.format(COMMAND_PLAYBACK_SEARCH_CMD,this._playChannelsString, recStartTime, recEndTime);
    }

    /**
     * The reply is not read; run() goes on to open the stream whatever it says.
     */
    public void doSearchdataForPlay(String playTimeCommand) {
        if (this._playbackID == null) return;

        String strCmd = String.format(COMMAND_PLAYBACK_SEARCH, this._playbackID, playTimeCommand);

        this.httpRequest(_host, _port, strCmd, null);
    }

    /**
     * Each reply line of the form "key=year,month,day" sets the bit for that day; for example,
     * "…=2013,8,26" sets bit 26. Lines without exactly one '=' or exactly three fields are
     * skipped.
     */
    public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month) {
        BitArrayBufferEx returnData;

        String urlString = String.format(COMMAND_PLAYBACK_GET_DAY_LIST, year, month, channelNo);
        String response = this.httpRequest(_host, _port, urlString, null);
        String[] dataLines = response.split("\r\n");
        if (dataLines.length <= 0) {
            returnData = null;
        } else {
            returnData = new BitArrayBufferEx(4); // 32(days)
            for (String s : dataLines) {
                String[] dataParts = s.split("=");
                if (dataParts.length == 2) {
                    String[] days = dataParts[1].split(",");
                    if(days.length==3){
                        // A non-numeric day makes Integer.valueOf throw NumberFormatException, and
                        // the exception leaves this method.
                        returnData.setBit(Integer.valueOf(days[2]), true);
                    }
                }
            }
        }

        return returnData;
    }

    /**
     * Logs in on demand when no playback ID exists and returns null if that fails. A new ID
     * obtained here is kept for the control commands and the stream.
     */
    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day) {
        if (this._playbackID == null){
            this._playbackID = doGetID();

            if(this._playbackID == null || this._playbackID.length()==0){
                return null;
            }
            // The daemon flag means this timer's thread does not keep the process alive.
            this._timer = new Timer(true);
        }

        // One bit per minute of the day at index hour*60+minute; indices of 1440 and above are
        // never set.
        BitArrayBufferEx returnData = new BitArrayBufferEx(180);
        String urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, this._playbackID, channelNo, 0, year, month, day);


        String response = this.httpRequest(_host, _port, urlString, null);
        // A failed request clears the ID, so the next call logs in again.
        if (HTTP_REQUEST_FAIL.equals(response)){
            this._playbackID = null;
            return null;
        }else if(getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null) {
            return null;
        }else{
            String retTotal = getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
            if(retTotal != null){
                int totalRecord = Integer.valueOf(retTotal);
                for(int n=0;; ){
                    String retStr = getDataInKey(response, "rectime"+n);
                    if (retStr != null) {
                        String[] startAndEnd = retStr.split(";");
                        if(startAndEnd.length==2) {
                            String startTime = startAndEnd[0];
                            String endTime = startAndEnd[1];
                            String[] thisStart = startTime.split(",");
                            String[] thisEnd = endTime.split(",");
                            if(thisStart.length == 6){
                                int thisStarth = Integer.valueOf(thisStart[3]);
                                int thisStartm = Integer.valueOf(thisStart[4]);

                                int thisEndh = Integer.valueOf(thisEnd[3]);
                                int thisEndm = Integer.valueOf(thisEnd[4]);

                                // 12:30 ~ 12:58 -> Bit 12:30 - 12:58 true,
                                for(int i=thisStarth, j=thisStartm;i<=thisEndh;){

                                    if(i==thisEndh){
                                        if(j>thisEndm){
                                            break;
                                        }
                                    }

                                    int min = i*60 + j;
                                    if(min < 1440)
                                        returnData.setBit(min, true);

                                    // Minute 59 rolls over to minute 0 of the next hour.
                                    if(j >= 59){
                                        ++i;
                                        j = 0;
                                    }else{
                                        ++j;
                                    }
                                }

                            }
                        }
                        ++n;
                    }else{
                        // Check total record
                        if(n >= totalRecord) return returnData;
                        urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, this._playbackID, channelNo, n, year, month, day);
                        response = this.httpRequest(_host, _port, urlString, null);

                        if(getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null)
                            break;
                    }
                }
            }else{
                return null;
            }
        }

        return returnData;
    }

    @Override
    public void connect() {
        // A second connect while the flag is set starts no new thread.
        if (_bIsPlaying) {
            LogEx.i(TAG, "Playback is playing.");
            return;
        }

        _bIsPlaying = true;
        // The new thread runs run() of this same instance, so it shares the fields, socket and
        // semaphore with every caller.
        _threadStreamSource = new Thread(this);
        _threadStreamSource.start();
    }

    @Override
    public void disconnect() {
        if(_threadStreamSource == null){
            LogEx.i(TAG, "Playback _threadStreamSource is NULL.");
            return;
        }

        // Clearing the flag ends the read loop on its next pass. The interrupt wakes its 100 ms
        // sleep, and closing the socket ends a blocked read.
        _bIsPlaying = false;
        _threadStreamSource.interrupt();
        // The reference is dropped without waiting for the thread. The old thread may still be
        // finishing, and the semaphore in run() makes the next one wait for it.
        _threadStreamSource = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the existing ID without a request. Otherwise it tries to log in up to three times,
     * 10 ms apart, and stops early on reply "1". A final "0" or a failed request gives null, while
     * any other reply still goes on to ask for the playback ID; a failed ID request also gives
     * null.
     */
    public String doGetID() {
        String strCmd;
        String response = null;

        if (_playbackID == null) {
            int nRetry = 0;
            // nRetry++ < 3 allows attempts 1, 2 and 3, and the 10 ms sleep also runs after the
            // third failed attempt.
            while( nRetry++ < 3 ) {

                LogEx.i(TAG, String.format(Locale.US, "Playback %dth connecting...", nRetry));

                response = this.httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
                if (response.compareTo("1") == 0) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if( "0".equals(response) || HTTP_REQUEST_FAIL.equals(response) )
                return null;

            strCmd = COMMAND_PLAYBACK_GET_PLAY_ID;
            response = this.httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_GET_PLAY_ID_KEY);
            if (HTTP_REQUEST_FAIL.equals(response)) {
                response = null;
            }

            return response;
        } else {
            return _playbackID;
        }
    }



    /**
     * The request is written over a raw socket because the response body is an unending stream of
     * frames. Returns false on a non-200 status or a malformed frame. Returns true when stopped
     * through _bIsPlaying, when the stream ends or when an I/O error ends the loop.
     */
    public boolean sendPlaybackRequest() {

        LogEx.i(TAG, "Appro312L_Playback is starting...");

        try {

            SocketAddress sc_add = null;
            try {
                InetAddress serverAddr = InetAddress.getByName(_host);
                sc_add = new InetSocketAddress(serverAddr, _port);
                // A socket left from an earlier run is closed before a new one replaces it.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                socket = new Socket();
                // The connect gives up after 5000 ms. The timeout is an IOException and is handled
                // by the catch below, which ends with a true return.
                socket.connect(sc_add, 5000);

                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // The stream request carries the playback ID, the nine-flag channel mask and
                // PLAYBACK_PROFILE.
                String objectName = String.format(COMMAND_PLAYBACK_STREAM,
                        _playbackID, _playChannelsString, PLAYBACK_PROFILE);

                String getLine = String.format(HTTP_GET_PATTERN, objectName);
                out.write(new String(getLine.getBytes(), "UTF-8"));
                out.flush();

                String hostHeader = String.format(HEADER_HOST, _host);

                String authHeader = null;
                // Basic authorization is added only when both the user name and the password are
                // non-empty. The "user:password" pair is Base64-encoded with NO_WRAP so that the
                // header stays on one line.
                if (!_userName.isEmpty() && !_password.isEmpty()) {
                    String authString = String.format(Locale.US, "%s:%s", _userName, _password);
                    authHeader = "Authorization: Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP) + "\r\n";
                }

                String headers = null;

                if (authHeader != null) {
                    // The two CRLF pairs after the Connection header end the request header block.
                    headers = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader, HEADER_USER_AGENT, authHeader, HEADER_CONNECTION);
                } else {
                    headers = String.format(Locale.US, "%s%s%s\r\n\r\n", hostHeader, HEADER_USER_AGENT, HEADER_CONNECTION);
                }

                out.write(new String(headers.getBytes(), "UTF-8"));
                out.flush();

                // The listener is told that playback started before any response is read, so a
                // later non-200 status or parse error still comes after this call.
                _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);

                socket.setReceiveBufferSize(BUFFER_SIZE);
                socket.setKeepAlive(true);

                // Device to App
                // ===========================================================
                // tag 0: HTTP response headers, 1: frames, 2: waiting for the rest of a frame
                int tag = 0;

                // Holds the bytes not yet parsed. After each complete frame, the leftover bytes
                // are copied back to the front, so offset 0 is always the start of the HTTP
                // response or of the next frame header.
                ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
                byte[] buff = new byte[BUFFER_SIZE];

                InputStream inn = socket.getInputStream();
                inn.mark(BUFFER_SIZE);

                ApproStreamVideoHeader videoHeader  = new ApproStreamVideoHeader();
                ApproStreamAudioHeader audioHeader  = new ApproStreamAudioHeader();

                int size = 0;

                // Header IDs: -218038272 = video frame, -117374976 = audio frame
                int hdrID, hdrLen, remainLen, posOfSOI = 0;
                int currentPos, lengthOfImage, currentSize, sDevId;
                byte[] tmpData;
                byte[] tmpHeaderData;
                int dataType;

                while (_bIsPlaying) {
                    size = inn.read(buff);

                    // A read of -1 ends the loop. A read of 0 keeps polling every 100 ms until data
                    // arrives or _bIsPlaying is cleared.
                    if (size < 0) break;
                    if (size <= 0) {
                        try {
                            LogEx.i(TAG, "Playback wait for more data.");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    switch(tag) {
                        case 0:
                            // When appendData returns false, this read is not parsed and the state
                            // stays the same.
                            if(ringBuff.appendData(buff, size) == false) break;

                            // Bytes after the blank line that ends the HTTP headers are kept as
                            // the first frame data.
                            int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                            if (pos != -1) {
                                byte[] headersData = ringBuff.subdataWithRange(0, pos+4);
                                String[] statusLine = getStatusLine(headersData);
                                // Only a parsed status line whose second field lacks "200" stops
                                // the stream. A null status line continues to frame parsing.
                                if(statusLine != null && !statusLine[1].contains("200")) {
                                    ringBuff.clearData();
                                    LogEx.i(TAG, "Playback connection status is not 200 OK.");
                                    return false;
                                }

                                tmpData = ringBuff.subdataWithRange(pos+4, ringBuff.length());

                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);

                                tag = 1;
                            } else {
                                // A header block that grows past MAX_FRAME_SIZE without its
                                // terminator stops the stream with false.
                                if(ringBuff.length() > MAX_FRAME_SIZE) {
                                    ringBuff.clearData();
                                    LogEx.i(TAG, "Playback ringBuff.length() > MAX_FRAME_SIZE");
                                    return false;
                                }
                            }
                            break;

                        case 1:
                            if(ringBuff.appendData(buff, size) == false) break;

                            // Parses every complete frame in the buffer before reading again; each
                            // break waits for more bytes.
                            while( true ) {
                                currentSize = ringBuff.length();
                                if(currentSize < 8) break;

                                tmpData    = ringBuff.subdataWithRange(0, 4);
                                // The first 4 bytes hold the frame type and the next 4 the header
                                // length, both little-endian; for example, the bytes 10 00 00 00
                                // give a hdrLen of 16.
                                hdrID = (tmpData[0] & 0xff) | ((tmpData[1] & 0xff) << 8) | ((tmpData[2] & 0xff) << 16) | ((tmpData[3] & 0xff) << 24);

                                tmpData    = ringBuff.subdataWithRange(4, 8);
                                hdrLen = (tmpData[0] & 0xff) | ((tmpData[1] & 0xff) << 8) | ((tmpData[2] & 0xff) << 16) | ((tmpData[3] & 0xff) << 24);

                                if( hdrID == ApproStreamVideoHeader._STREAM_VIDEO ) {
                                    // The whole fixed header for that type must be buffered before
                                    // it can be decoded.
                                    if( currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH ) break;
                                } else if( hdrID == ApproStreamAudioHeader._STREAM_AUDIO ) {
                                    if( currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH ) break;
                                } else {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                    return false;
                                }

                                // The header length must cover at least the 8 bytes just read and
                                // must not exceed MAX_FRAME_SIZE.
                                if( hdrLen < 8 || hdrLen > MAX_FRAME_SIZE ) {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                    return false;
                                }
                                if( hdrLen > currentSize ) break;

                                tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                                posOfSOI        = hdrLen;
                                currentPos      = posOfSOI;
                                remainLen       = ringBuff.length() - posOfSOI;
                                lengthOfImage   = 0;
                                dataType        = 0;
                                if( hdrID == ApproStreamVideoHeader._STREAM_VIDEO ) {
                                    videoHeader.setHeader(tmpHeaderData);
                                    // The payload length is taken from the decoded header, and
                                    // dataType 1 marks audio.
                                    lengthOfImage = (int) videoHeader.lDataLength;
                                    dataType = 0;
                                    sDevId = videoHeader.sDevID;
                                } else if( hdrID == ApproStreamAudioHeader._STREAM_AUDIO ) {
                                    audioHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int) audioHeader.lDataLength;
                                    dataType = 1;
                                    sDevId = audioHeader.sDevID;
                                }

                                // Header and payload together must fit in MAX_FRAME_SIZE; for
                                // example, a hdrLen of 40 allows at most MAX_FRAME_SIZE - 40
                                // payload bytes.
                                if( lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen ) {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                    return false;
                                }

                                if( remainLen < lengthOfImage ) {
                                    tag = 2; // tag를 다시 원래 상태로 지정하면 반드시 위에있는 while을 loop 돌기 때문에 tag = 2로 지정함.
                                    break;
                                }

                                // The payload and the raw header bytes go to OnReceiveData, with
                                // true for audio frames.
                                tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                                currentPos += lengthOfImage;
                                if(tmpData != null) {
                                    OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                                }

                                tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());

                                // Bytes after the payload become the start of the buffer for the
                                // next frame.
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);

                                int test = ringBuff.length();
                                test = 0;
                            }

                            break;
                        // Resumes after a partial payload. It repeats the same checks once per
                        // read and delivers at most one frame, then returns to state 1, so any
                        // further complete frames already buffered wait for the next read.
                        case 2:
                            if(ringBuff.appendData(buff, size) == false) break;

                            currentSize = ringBuff.length();
                            // Fewer than 8 bytes cannot hold the type and length, so state 1 waits
                            // for them.
                            if(currentSize < 8) {
                                tag = 1;
                                break;
                            }

                            tmpData    = ringBuff.subdataWithRange(0, 4);
                            hdrID = (tmpData[0] & 0xff) | ((tmpData[1] & 0xff) << 8) | ((tmpData[2] & 0xff) << 16) | ((tmpData[3] & 0xff) << 24);

                            tmpData    = ringBuff.subdataWithRange(4, 8);
                            hdrLen = (tmpData[0] & 0xff) | ((tmpData[1] & 0xff) << 8) | ((tmpData[2] & 0xff) << 16) | ((tmpData[3] & 0xff) << 24);

                            if( hdrID == ApproStreamVideoHeader._STREAM_VIDEO ) {
                                if( currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH ) break;
                            } else if( hdrID == ApproStreamAudioHeader._STREAM_AUDIO ) {
                                if( currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH ) break;
                            } else {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                return false;
                            }

                            if( hdrLen < 8 || hdrLen > MAX_FRAME_SIZE ) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                return false;
                            }
                            // Until the whole header has arrived, the state stays 2, and the next
                            // read tries again.
                            if( hdrLen > currentSize ) break;

                            tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                            posOfSOI        = hdrLen;
                            currentPos      = posOfSOI;
                            remainLen       = ringBuff.length() - posOfSOI;
                            lengthOfImage   = 0;
                            dataType        = 0;
                            if( hdrID == ApproStreamVideoHeader._STREAM_VIDEO ) {
                                videoHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int) videoHeader.lDataLength;
                                dataType = 0;
                                sDevId = videoHeader.sDevID;
                            } else if( hdrID == ApproStreamAudioHeader._STREAM_AUDIO ) {
                                audioHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int) audioHeader.lDataLength;
                                dataType = 1;
                                sDevId = audioHeader.sDevID;
                            }

                            if( lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen ) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                return false;
                            }

                            if( remainLen < lengthOfImage ) {
                                tag = 2;
                                break;
                            }

                            tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                            currentPos += lengthOfImage;
                            if(tmpData != null) {
                                OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                            }

                            tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());

                            ringBuff.clearData();
                            ringBuff.appendData(tmpData, tmpData.length);

                            tag = 1;

                            break;
                    }
                }

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            LogEx.i(TAG, "Appro312L_Playback is leaving...");
        }

        return true;
    }

    /**
     * The fair single-permit semaphore makes a new playback thread wait until the previous run has
     * finished with the socket. Every return path after the permit is taken must release it.
     */
    @Override
    public void run() {
        try {
            available.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return;
        }

        String playCommand;

        // The playback ID must exist before the start-time check, because the minute-list requests
        // carry it.
        _playbackID = doGetID();

        if (_playbackID == null) {
            available.release();
            return;
        }

        // null means the start time falls in no recording, so nothing is streamed.
        playCommand = doGetRecEffectiveDateTimeCommandForPlayback();

        if (playCommand == null) {
            available.release();
            return;
        }

        // The search command is sent before the stream request opens its socket.
        doSearchdataForPlay(playCommand);

        if (!sendPlaybackRequest()) {
            available.release();
            return;
        }

        // After a true return the socket is closed here. After a false return it stays open until
        // the next sendPlaybackRequest or a disconnect closes it.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogEx.i(TAG, "Leaving Appro312L_PlaybackClient.");
        available.release();
    }
}
