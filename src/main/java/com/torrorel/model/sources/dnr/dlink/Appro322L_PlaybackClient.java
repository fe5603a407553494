/*
 * Streams recorded video back from a networked recorder, mixing plain HTTP requests with one long
 * raw-socket stream. startStream stores a channel and a time window, then connect starts a worker
 * thread whose run method does four steps in order: it logs in and obtains a playback ID, confirms
 * the start time falls inside a recorded segment, submits a search, and then reads framed audio
 * and video from a socket until stopped. The control calls (play, pause, speed, seek, status) all
 * share _playbackID and return null while it is unset. getRecordedDays and getRecordedMins query
 * the recording calendar as bit sets. A fair single-permit semaphore keeps worker runs from
 * overlapping, and stopStream ends a run by clearing the play flag, interrupting the thread and
 * closing the socket.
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
 * One instance holds one playback session, so the host, port, credentials, listener and request
 * templates it uses come from Appro322L_StreamSource. Its fields are written both by the caller's
 * thread and by the worker thread, which is why most of them are volatile.
 */
public class Appro322L_PlaybackClient extends Appro322L_StreamSource implements Runnable {

    public static final String TAG = "Appro322L_PlaybackClient";
    /**
     * Sent as the third argument of COMMAND_PLAYBACK_STREAM when the stream socket is opened.
     */
    public static final int PLAYBACK_PROFILE = 1;
    
    /**
     * Zero-based index into the 16 flags of _playChannelsString; the same number, as decimal text,
     * is also sent in minute-list queries.
     */
    private int _channelNo;
    private volatile Thread _threadStreamSource;
    /**
     * Sixteen comma-separated 0/1 flags built in startStream, with exactly one flag set to 1 when
     * _channelNo is 0 to 15.
     */
    private String _playChannelsString=null;
    /**
     * Expected as a date and a time separated by one space, the date split on "/" and the time on
     * ":"; without the space, indexing tokens[1] throws.
     */
    private String _playStartTime=null;
    /**
     * Same format as _playStartTime; it is used only to build the search command.
     */
    private String _playEndTime=null;
    private String _playChannelString = null;
    /**
     * One permit, fair ordering: run holds it for the whole login, search and stream sequence and
     * releases it on every exit path, so a newly started worker waits for the previous one to
     * finish.
     */
    private volatile Semaphore available = new Semaphore(1, true);

    /**
     * Set by connect and cleared by disconnect; the socket read loop checks it on every pass, and
     * connect refuses to start a second worker while it is true.
     */
    private volatile boolean _bIsPlaying = false;
    /**
     * Session ID from the device; null means not logged in, and every control request checks it
     * first.
     */
    private volatile String _playbackID = null;
    
    /**
     * Kept as a field so disconnect can close it from another thread, which ends a read that is
     * blocked inside sendPlaybackRequest.
     */
    private volatile Socket socket = null;
    /**
     * Created only when getRecordedMins has to obtain a new playback ID; it is cancelled by
     * stopStream and by invalidateGetPlayIDTimer.
     */
    private volatile Timer _timer = null;
    
    @Override
    public void startStream() {
        // The no-argument form replays the last window, so it does nothing until the
        // three-argument form has run once.
        if(_playStartTime==null || _playEndTime == null) {
            return;
        }
        startStream(_channelNo,_playStartTime,_playEndTime);
    }
    public void startStream(int channelNo,String playStartTime,String playEndTime) {
        // Stopping first clears _bIsPlaying and drops the old thread, so the connect call below is
        // not refused by its "already playing" guard.
        stopStream();

        _playStartTime = playStartTime;
        _playEndTime = playEndTime;
        _channelNo = channelNo;
        _playChannelString = _channelNo + "";
        
        // One flag per channel 0 to 15; for example, channelNo 2 gives
        // "0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0", and a channel outside that range gives all zeros.
        _playChannelsString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                                             _channelNo == 0 ? 1 : 0,
                                             _channelNo == 1 ? 1 : 0,
                                             _channelNo == 2 ? 1 : 0,
                                             _channelNo == 3 ? 1 : 0,
                                             _channelNo == 4 ? 1 : 0,
                                             _channelNo == 5 ? 1 : 0,
                                             _channelNo == 6 ? 1 : 0,
                                             _channelNo == 7 ? 1 : 0,
                                             _channelNo == 8 ? 1 : 0,
                                             _channelNo == 9 ? 1 : 0,
                                             _channelNo == 10 ? 1 : 0,
                                             _channelNo == 11 ? 1 : 0,
                                             _channelNo == 12 ? 1 : 0,
                                             _channelNo == 13 ? 1 : 0,
                                             _channelNo == 14 ? 1 : 0,
                                             _channelNo == 15 ? 1 : 0);
        // Returns at once; the work continues on the new thread in run.
        connect();
    }
    
    @Override
    public void stopStream() {
        LogEx.i(TAG, "stopStream()");
        // The timer is dropped before disconnect so that no scheduled work outlives the stream.
        if(_timer!=null)
        {
            _timer.cancel();
            _timer = null;
        }
        disconnect();
    }
    
    /**
     * Does the same cancellation as stopStream, but under the instance lock and without
     * disconnecting the stream.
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
     * Static, so every instance shares it; only doCheckRecordingMode writes it, and
     * doSetRecordingModeAuto reads it to choose the toggle direction.
     */
    static private ApproClientDefines.ApproDeviceRecordingMode _mode=ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
    /**
     * Sends the opposite of the cached mode; setRecordingMode does not update _mode, so the
     * direction follows the last doCheckRecordingMode result.
     */
    public void doSetRecordingModeAuto()
    {
    	if(_mode==ApproClientDefines.ApproDeviceRecordingMode.RM_Off)
    		setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
    	else
    		setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
    }
    public void setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode mode) {
        // Sends the enum's ordinal as the mode value, so the order in which
        // ApproDeviceRecordingMode declares its constants decides the number sent.
        String strCmd = String.format(COMMAND_PLAYBACK_RECORDING_CMD, mode.ordinal());
        
        httpRequestAsync req = new httpRequestAsync();
        try {
            // get() waits for the asynchronous request to finish, so this call blocks the caller;
            // the result is discarded and failures are only printed.
            req.execute(_host, String.valueOf(_port),strCmd).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public String doPlay()
    {
        // Without a session ID no URL can be built, so null tells the caller that nothing was
        // sent.
        if (_playbackID == null) {
            return null;
        }

        String urlString = String.format(COMMAND_PLAYBACK_PLAY, _playbackID);
        // Returns the value the device reports under the play key, or whatever httpRequest returns
        // on failure.
        return httpRequest(_host, _port, urlString, COMMAND_PLAYBACK_PLAY_KEY);
    }
    
    public String doGoto(int timeToJump)
    {
        if (_playbackID == null) {
            return null;
        }
        // timeToJump is formatted straight into the command; gotoTime treats a reply of six
        // comma-separated fields as success.
        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_TIME_JUMP, _playbackID, timeToJump);
        return httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY);
    }

    public String doSpeed(String rate) {
        if (_playbackID == null) {
            return null;
        }

        // rate is the device code chosen by playSpeed, such as "104", not a multiplier.
        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_SPEED, _playbackID, rate);
        return httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_SPEED_KEY);
    }

    public String doPause() {
        if (_playbackID == null) {
            return null;
        }

        // Uses the same ID-guarded pattern as doPlay: format the command with the session ID, then
        // return the keyed reply value.
        String strCmd = String.format(COMMAND_PLAYBACK_PAUSE, _playbackID);
        return httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PAUSE_KEY);
    }

    public String doStop() {
        if (_playbackID == null) {
            return null;
        }

        // Stops playback on the device side only; the socket loop and the worker thread keep
        // running until stopStream.
        String strCmd = String.format(COMMAND_PLAYBACK_STOP, _playbackID);
        return httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_STOP_KEY);
    }

    /**
     * Package-private status probe that returns the raw keyed reply.
     */
    String doCheckPlayStatus() {
        if (_playbackID == null) {
            return null;
        }

        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_PLAY_STATUS, _playbackID);
        return httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY);
    }
    
    public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
        // No arguments are formatted in, so the command is the template string as it stands.
        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD);
        String status = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY);
        ApproClientDefines.ApproDeviceRecordingMode mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;

        // A failed request leaves the cached _mode unchanged and returns RM_Off; a numeric reply
        // other than 0 or 1 also returns RM_Off and caches it; non-numeric text makes
        // Integer.valueOf throw.
        if (!status.equals(HTTP_REQUEST_FAIL)) {
            switch (Integer.valueOf(status)) {
            case 0:
                mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
                break;
            case 1:
                mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Always;
                break;
            default:
                break;
            }
            _mode = mode;
        }
        return mode;
    }
    

    /**
     * Reads map as one hex digit whose bits select channels: bit 0 is channel 1 up to bit 3 for
     * channel 4. For example, "b" is binary 1011, so channels 1, 2 and 4 return true and channel 3
     * returns false. Any string not listed returns false.
     */
    boolean checkChannelFromChannelMap(String map, int ch) {
        boolean bCheck = false;

        if (map.equals("1")) {
            if (ch == 1)
                bCheck = true;
        } else if (map.equals("2")) {
            if (ch == 2)
                bCheck = true;
        } else if (map.equals("3")) {
            if (ch == 1 || ch == 2)
                bCheck = true;
        } else if (map.equals("4")) {
            if (ch == 3)
                bCheck = true;
        } else if (map.equals("5")) {
            if (ch == 1 || ch == 3)
                bCheck = true;
        } else if (map.equals("6")) {
            if (ch == 2 || ch == 3)
                bCheck = true;
        } else if (map.equals("8")) {
            if (ch == 4)
                bCheck = true;
        } else if (map.equals("9")) {
            if (ch == 1 || ch == 4)
                bCheck = true;
        } else if (map.equals("a")) {
            if (ch == 2 || ch == 4)
                bCheck = true;
        } else if (map.equals("b")) {
            if (ch == 1 || ch == 2 || ch == 4)
                bCheck = true;
        } else if (map.equals("c")) {
            if (ch == 3 || ch == 4)
                bCheck = true;
        } else if (map.equals("d")) {
            if (ch == 1 || ch == 3 || ch == 4)
                bCheck = true;
        } else if (map.equals("e")) {
            if (ch == 2 || ch == 3 || ch == 4)
                bCheck = true;
        } else if (map.equals("f")) {
            if (ch == 1 || ch == 2 || ch == 3 || ch == 4)
                bCheck = true;
        } else {
            bCheck = false;
        }
        return bCheck;
    }

    /**
     * Converts a speed in thousandths of normal rate to a device code and returns the speed the
     * device actually accepted. For example, 4000 sends "104"; a reply of "104" returns 4000, a
     * reply of "102" returns 2000, and a non-numeric reply returns 0. A speed not listed leaves
     * speedrate null, and a null reply (no session ID) returns 0.
     */
    public int playSpeed(int speed) {
        String speedrate = null;
        int requireSpeed = speed;
        switch (speed) {
        case 1000:
            speedrate = "1";// [1x]
            break;
        case 2000:
            speedrate = "102";// [2x]
            break;
        case 4000:
            speedrate = "104";// [4x]
            break;
        case 8000:
            speedrate = "108";// [8x]
            break;
        case 16000:
            speedrate = "116";// [16x]
            break;
        case 32000:
            speedrate = "132";// [32x]
            break;
        default:
            break;
        }
        String retStatus = doSpeed(speedrate);
        if (retStatus == null) return 0;

        // The device echoes the rate it applied, so a mismatch is mapped back to the speed it
        // really uses rather than the one requested.
        if (!retStatus.equals(speedrate)) {
            int newSpeed = 0;
            try {
                int parsed = Integer.valueOf(retStatus);
                switch (parsed) {
                case 1:
                    newSpeed = 1000;// [1x]
                    break;
                case 102:
                    newSpeed = 2000;// [2x]
                    break;
                case 104:
                    newSpeed = 4000;// [4x]
                    break;
                case 108:
                    newSpeed = 8000;// [8x]
                    break;
                case 116:
                    newSpeed = 16000;// [16x]
                    break;
                case 132:
                    newSpeed = 32000;// [32x]
                    break;
                default:
                    newSpeed = 0;
                    break;
                }

            } catch (NumberFormatException nfe) {

            }
            // Stays 0 when the reply is a code not listed or cannot be parsed.
            requireSpeed = newSpeed;
        }

        return requireSpeed;
    }

    /**
     * Success is judged only by the reply splitting into six comma-separated fields; the ID check
     * above means doGoto cannot return null here.
     */
    public boolean gotoTime(int timeToJump) {
        if (_playbackID == null) return false;
        return doGoto(timeToJump).split(",").length == 6;
    }
    
    /**
     * Returns true only if _playStartTime lies inside one of the recorded segments listed for that
     * day. It walks rectime0, rectime1 and so on, fetching another page from the device whenever
     * the next key is missing from the current response. The device's total count decides when to
     * stop.
     */
    private boolean doCheckDateTimeForPlayback() {
        String[] tokens = _playStartTime.split(" ");
        String[] dateToken = tokens[0].split("/");
        String[] timeToken = tokens[1].split(":");

        // The first page starts at record index 0; the channel is sent as plain decimal text.
        String urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, _playChannelString, 0,dateToken[0],dateToken[1],dateToken[2]);
        String response = httpRequest(_host, _port, urlString, null);

        int startY = Integer.valueOf(dateToken[0]);
        int startM = Integer.valueOf(dateToken[1]);
        int startD = Integer.valueOf(dateToken[2]);
        int starth = Integer.valueOf(timeToken[0]);
        int startm = Integer.valueOf(timeToken[1]);
        
        String key, retStr;
        int totalRecord = 0;
        // With no total key, totalRecord stays 0, so the first missing rectime key ends the search
        // with false.
        String retTotal = getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
        if (retTotal != null) {
            totalRecord = Integer.valueOf(retTotal);
        }
        for (int counter = 0;;) {
            key = String.format(Locale.US, "rectime%d", counter);
            retStr = getDataInKey(response, key);
            if (retStr != null) {
                String[] startAndEnd = retStr.split(";");
                if (startAndEnd.length == 2) {
                    String[] thisStart = startAndEnd[0].split(",");
                    String[] thisEnd = startAndEnd[1].split(",");
                    // Only the start list is length-checked, so an end list shorter than five
                    // fields would throw on the indexing below.
                    if (thisStart.length == 6) {
                        int thisStartY = Integer.valueOf(thisStart[0]);
                        int thisStartM = Integer.valueOf(thisStart[1]);
                        int thisStartD = Integer.valueOf(thisStart[2]);
                        int thisStarth = Integer.valueOf(thisStart[3]);
                        int thisStartm = Integer.valueOf(thisStart[4]);

                        int thisEndY = Integer.valueOf(thisEnd[0]);
                        int thisEndM = Integer.valueOf(thisEnd[1]);
                        int thisEndD = Integer.valueOf(thisEnd[2]);
                        int thisEndh = Integer.valueOf(thisEnd[3]);
                        int thisEndm = Integer.valueOf(thisEnd[4]);

                        // Each field is compared on its own rather than as one timestamp, so a
                        // segment that crosses midnight or a month boundary fails the day or month
                        // test even when the start time lies inside it.
                        if (startY >= thisStartY && startY <= thisEndY) {
                            if (startM >= thisStartM && startM <= thisEndM) {
                                if (startD >= thisStartD && startD <= thisEndD) {
                                    if (starth >= thisStarth && starth <= thisEndh) {
                                        // Checks the hour first; minutes only matter when the hour
                                        // equals the segment's first or last hour. For example,
                                        // start 10:30 against segment 10:15 to 11:00 takes the
                                        // second branch, and 30 >= 15 returns true.
                                        if (starth > thisStarth && starth < thisEndh) {
                                            return true;
                                        } else if (starth == thisStarth && starth < thisEndh) {
                                            if (startm >= thisStartm) {
                                                return true;
                                            }
                                        } else if (starth > thisStarth && starth == thisEndh) {
                                            if (startm <= thisEndm) {
                                                return true;
                                            }
                                        } else if (starth == thisStarth && starth == thisEndh) {
                                            if (startm >= thisStartm && startm <= thisEndm) {
                                                return true;
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    }

                }
                // Only a key that was found advances the counter; a segment that does not match
                // simply moves on to the next one.
                ++counter;
                continue;
            } else {
                // Every record the device reported has been checked without a match.
                if (counter >= totalRecord)
                    return false;

                // fetch the next page of records, starting at the current index
                urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, _playChannelString, counter, dateToken[0], dateToken[1], dateToken[2]);
                response = httpRequest(_host, _port, urlString, null);
                // A page without the start key means the device returned no more records, and
                // stopping here keeps the loop from asking for the same index forever.
                if(getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null) {
                    return false;
                }
                continue;

            }

        }// for the next rectime
    }

    /**
     * Returns null unless the start time falls inside a recording. Otherwise it builds the search
     * command from the channel flags and two "Y,M,D,h,m,0" strings. The date and time pieces stay
     * as text, so an input minute of "05" is sent as "05" with seconds fixed at 0.
     */
    public String doGetRecEffectiveDateTimeCommandForPlayback() {
        if (!doCheckDateTimeForPlayback()) {
            return null;
        }
        String[] startTokens = _playStartTime.split(" ");
        String[] startDateToken = startTokens[0].split("/");
        String[] startTimeToken = startTokens[1].split(":");

        String[] endTokens = _playEndTime.split(" ");
        String[] endDateToken = endTokens[0].split("/");
        String[] endTimeToken = endTokens[1].split(":");

        String startTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", startDateToken[0], startDateToken[1], startDateToken[2], startTimeToken[0], startTimeToken[1]);
        String endTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", endDateToken[0], endDateToken[1], endDateToken[2], endTimeToken[0], endTimeToken[1]);

        return String.format(COMMAND_PLAYBACK_SEARCH_CMD, _playChannelsString, startTime, endTime);
    }

    /**
     * The playTimeCommand from doGetRecEffectiveDateTimeCommandForPlayback is placed into the
     * search URL; the reply is ignored, and the stream request made afterwards relies on this
     * search having been sent.
     */
    public void doSearchdataForPlay(String playTimeCommand) {
        if (_playbackID == null) {
            return;
        }

        String urlString = String.format(COMMAND_PLAYBACK_SEARCH, _playbackID, playTimeCommand);
        httpRequest(_host, _port, urlString, null);
    }
    
    /**
     * Needs no session ID. Each reply line of the form key=Y,M,D sets the bit indexed by D, so a
     * line ending in ",17" marks day 17; lines without exactly one "=" or three comma fields are
     * skipped.
     */
    public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month)
    {
        String urlString = String.format(COMMAND_PLAYBACK_GET_DAY_LIST, year, month, channelNo);
        String response = httpRequest(_host, _port, urlString, null);
        // String.split always returns at least one element, so the length check below always takes
        // the else branch.
        String[] retHttpDatas = response.split("\r\n");
        String[] data;
        BitArrayBufferEx returnData;
        
        if (retHttpDatas.length <= 0) {
            returnData = null;
        } else {
            returnData = new BitArrayBufferEx(4);
            for (String httpData : retHttpDatas) {
                data = httpData.split("=");
                if (data.length == 2) {
                    String[] days = data[1].split(",");
                    if (days.length == 3) {
                        returnData.setBit(Integer.valueOf(days[2]), true);
                    }
                }
            }
        }

        return returnData;
    }
    
    /**
     * Returns a bit per minute-of-day index that the device reports as recorded for one day. It
     * logs in first if no session exists, then pages through rectime entries just as
     * doCheckDateTimeForPlayback does. It returns null on request failure, on a reply without the
     * start or total key, or when login fails.
     */
    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day)
    {
        boolean bNeedMaintainTimer = false;
        if (_playbackID == null) {
            _playbackID = doGetID();
            if (_playbackID == null || _playbackID.length() == 0) {
                return null;
            }
            // Only a session opened here gets a timer; an existing ID is reused as it is.
            bNeedMaintainTimer = true;
        }

        if (bNeedMaintainTimer) {
            _timer = (new Timer(true)); // daemon
        }
        BitArrayBufferEx returnData = new BitArrayBufferEx(180); // one bit per minute of the day
        String key, retStr;
        String[] startAndEnd, thisStart, thisEnd;
        String startTime, endTime;
        int totalRecord;
        
        int ch = channelNo;
        // Unlike the playback check, the channel here comes from the argument, not from
        // _playChannelString.
        String urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, ch, 0,year,month,day);
        String response = httpRequest(_host, _port, urlString, null);
        int thisStarth,thisStartm,thisEndh,thisEndm;
        if (HTTP_REQUEST_FAIL.equals(response)) {
            // Clearing the ID makes the next call log in again instead of reusing a session the
            // device rejected.
            _playbackID = null;
            returnData = null;
        } else {
            String retStart = getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY);

            if (retStart == null) {
                returnData =  null;
            } else {
                String retTotal = getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
                if (retTotal != null) {
                    totalRecord = Integer.valueOf(retTotal);
                    for (int counter = 0;;) {
                        key = "rectime" + counter;
                        retStr = getDataInKey(response, key);
                        if (retStr != null) {
                            startAndEnd = retStr.split(";");
                            if (startAndEnd.length == 2) {
                                startTime = startAndEnd[0];
                                endTime = startAndEnd[1];

                                thisStart = startTime.split(",");
                                thisEnd = endTime.split(",");
                                // Only the hour and minute fields are used, so a segment's date
                                // does not affect which bits are set.
                                if (thisStart.length == 6) {
                                    thisStarth     = Integer.valueOf(thisStart[3]);
                                    thisStartm     = Integer.valueOf(thisStart[4]);
                                    thisEndh       = Integer.valueOf(thisEnd[3]);
                                    thisEndm       = Integer.valueOf(thisEnd[4]);
                                    
                                    // mark every minute from the record start to its end
                                    for(int hourCounter = thisStarth, minCounter = thisStartm; hourCounter<=thisEndh;) {
                                        // The end minute is inclusive; for example, a segment from
                                        // 09:58 to 10:01 sets bits 598, 599, 600 and 601.
                                        if(hourCounter==thisEndh) {
                                            if(minCounter>thisEndm)
                                                break;
                                            int min = hourCounter*60+minCounter;
                                            // The index is hour*60+minute, and anything from 1440
                                            // up is skipped, so an hour of 24 or more sets
                                            // nothing.
                                            if(min<1440)
                                                returnData.setBit(min,true);
                                        } else {
                                            int min = hourCounter*60+minCounter;
                                            if(min<1440)
                                                returnData.setBit(min,true);
                                        }
                                        // Minute 59 rolls to minute 0 of the next hour; an end
                                        // hour earlier than the start hour means the loop body
                                        // never runs.
                                        if(minCounter>=59) {
                                            minCounter = 0;
                                            hourCounter++;
                                        } else {
                                            minCounter++;
                                        }
                                    }
                                }
                            }
                            ++counter;
                        } else {
                            // The same paging rule as doCheckDateTimeForPlayback: stop once
                            // counter reaches the reported total, otherwise request the page that
                            // starts at counter.
                            if (counter >= totalRecord) {
                                break;
                            } else {
                                // fetch the next page of records, starting at the current index
                                urlString = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, ch, counter, year, month, day);
                                response = httpRequest(_host, _port, urlString, null);
                                if (getDataInKey(response, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null) {
                                    break;
                                } else{
                                    continue;
                                }
                            }
                        }
                    } // for() to the next rectime
                } else {
                    returnData =  null;
                }
                
            }
        }

        return returnData;
    }
    
    @Override
    public void connect() {

        // The flag is set before the thread starts, so a second connect made in quick succession
        // is refused.
        if (_bIsPlaying) {
            LogEx.i(TAG, "Playback is playing.");
            return;
        }
        
        _bIsPlaying = true;
        _threadStreamSource = new Thread(this);
        _threadStreamSource.start();
    }

    @Override
    public void disconnect() {

        // With no worker there is nothing to stop, and the socket is not closed on this path.
        if (_threadStreamSource == null) {
            LogEx.i(TAG, "Playback _threadStreamSource is NULL.");
            return;
        }
        // The flag is cleared before interrupting so the read loop exits after its current read;
        // closing the socket makes a blocked read throw, and that IOException lands in
        // sendPlaybackRequest's catch.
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
    
    /**
     * Returns the existing ID unchanged if there is one. Otherwise it tries login up to three
     * times, 10 ms apart, where "1" means success. It then requests a new playback ID and returns
     * null on a "0" or failed login, or on a failed ID request.
     */
    public String doGetID()
    {   
        String status = null;;
        if (_playbackID == null) {
            int nRetry = 0;
            //retry 3 times for log in 
            for (; nRetry < 3; ++nRetry) {
                LogEx.i(TAG, String.format(Locale.US, "Playback %dth connecting...", nRetry + 1));
                status = httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
                // compareTo would throw if httpRequest returned null; the code treats its result
                // as never null.
                if (status.compareTo("1") == 0)
                    break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) { e.printStackTrace(); }

            }
            // Any final login reply other than "0" or the failure marker, including one that is
            // not "1", goes on to request the ID.
            if ("0".equals(status) || HTTP_REQUEST_FAIL.equals(status)) {
                status = null;
            } else {
                status = httpRequest(_host, _port, COMMAND_PLAYBACK_GET_PLAY_ID, COMMAND_PLAYBACK_GET_PLAY_ID_KEY);
                if (HTTP_REQUEST_FAIL.equals(status)) {
                    status = null;
                }
            }
        } else {
            status = _playbackID;
        }
        return status;
    }
    
    /**
     * Sends the HTTP stream request on a raw socket and then parses the reply in phases: phase 0
     * strips the HTTP header, phase 1 splits out complete frames, and phase 2 waits for the rest
     * of a frame whose payload has not fully arrived. It returns false for a non-200 status or
     * malformed framing. It returns true when the stream ends, the flag is cleared, or the socket
     * fails.
     */
    public boolean sendPlaybackRequest() {
        LogEx.i(TAG, "Appro322L_Playback is starting...");
        
        InputStream in = null;
        BufferedWriter out = null;
        InetAddress serverAddr = null;
        SocketAddress sockaddr = null;
        boolean bRet = true;

        try {
            serverAddr = InetAddress.getByName(_host);

            sockaddr = new InetSocketAddress(serverAddr, _port);
            // A socket left over from an earlier call is closed before it is replaced.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            
            socket = new Socket();
            // Gives up connecting after 5000 ms; the resulting IOException makes the method return
            // true.
            socket.connect(sockaddr, 5000);

            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            String messageHeader = String.format(COMMAND_PLAYBACK_STREAM,_playbackID,_playChannelsString,PLAYBACK_PROFILE);

            // The request line is written and flushed on its own, before the header block.
            String str = String.format(HTTP_GET_PATTERN, messageHeader);
            out.write(new String(str.getBytes(), "UTF-8"));
            out.flush();

            str = String.format(HEADER_HOST, _host);
            String httpValue = null;
            // Basic authorization is added only when both the user name and the password are
            // non-empty; NO_WRAP keeps the encoded value on one header line.
            if (!_userName.isEmpty() && !_password.isEmpty()) {
                httpValue = String.format(Locale.US, "%s:%s", _userName, _password);
                httpValue = "Authorization: Basic " + Base64.encodeToString(httpValue.getBytes(), Base64.NO_WRAP) + "\r\n";
            }

            if (httpValue != null) {
                // The trailing "\r\n\r\n" ends the header block and so completes the request.
                str = String.format(Locale.US, "%s%s%s%s\r\n\r\n", str, HEADER_USER_AGENT, httpValue, HEADER_CONNECTION);
            } else {
                str = String.format(Locale.US, "%s%s%s\r\n\r\n", str, HEADER_USER_AGENT, HEADER_CONNECTION);
            }
            out.write(new String(str.getBytes(), "UTF-8"));
            out.flush();
            
            // The listener hears of success as soon as the request is sent, before any status line
            // is read, so a later non-200 reply still follows this notice.
            _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);
            
            socket.setReceiveBufferSize(BUFFER_SIZE);
            socket.setKeepAlive(true);
            
            int size, pos, phase = 0;
            ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
            byte value[] = null;

            byte[] buff = new byte[BUFFER_SIZE];
            in = socket.getInputStream();
            in.mark(BUFFER_SIZE);

            int hdrLen = 0;
            int hdrID = 0;
            byte[] tmpHeaderData = null;
            int currentPos;

            byte[] tmpData;

            ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
            ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();

            int remainLen = 0;
            int lengthOfImage = 0;
            int dataType = 0;
            readLoop:
            while(_bIsPlaying) {
                // read blocks until data arrives, the socket is closed, or the stream ends; -1
                // leaves the loop with bRet still true.
                size = in.read(buff);
                if(size < 0) break;
                if(size <= 0) {
                    try {
                        LogEx.i(TAG, "Playback wait for more data.");
                        Thread.sleep(100);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                    continue;
                }
                
                if(phase == 0) {
                    // Bytes build up until the blank line that ends the HTTP header appears, or
                    // until the buffer grows past MAX_FRAME_SIZE.
                    if(ringBuff.appendData(buff, size) == true) {
                        if ((pos = ringBuff.findMatch(CRLF_CRLF_LIVE)) != -1) {
                            // Moves past the four delimiter bytes so that pos points at the first
                            // byte of frame data.
                            pos += 4;
                            tmpData = ringBuff.subdataWithRange(0, pos);
                            String[] headers = getStatusLine(tmpData);
                            // A status line that cannot be parsed is treated like 200; any frame
                            // bytes that came in the same read are kept as the start of the frame
                            // buffer.
                            if (headers == null || headers[1].contains("200")) {
                                // simply remove the header part
                                tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);
                                phase = 1;
                            } else {
                                ringBuff.clearData();
                                LogEx.i(TAG, "Playback connection status is not 200 OK.");
                                bRet = false;
                                break;
                            }
                        } else {
                            if(ringBuff.length()>MAX_FRAME_SIZE) {
                                ringBuff.clearData();
                                LogEx.i(TAG, "Playback ringBuff.length() > MAX_FRAME_SIZE");
                                bRet = false;
                                break;
                            }
                        }
                    }
                } else if(phase == 1) {
                    if(ringBuff.appendData(buff, size) == true) {
                        while(true) {
                            int currentSize = ringBuff.length();
                            // The first 8 bytes hold the frame-type ID and the header length, so
                            // nothing can be parsed with fewer.
                            if(currentSize<8) {
                                break;
                            }
                            
                            value = ringBuff.subdataWithRange(0, 4);
                            // Builds a little-endian 32-bit integer; for example, bytes 0x10 0x00
                            // 0x00 0x00 give 16. The masks stop sign extension from the
                            // byte-to-int promotion.
                            hdrID = (value[0] & 0xFF | ((value[1] << 8) & 0xFF00) | ((value[2] << 16) & 0xFF0000) | ((value[3] << 24) & 0xFF000000));
                            value = ringBuff.subdataWithRange(4, 8);
                            hdrLen = (value[0] & 0xFF | ((value[1] << 8) & 0xFF00) | ((value[2] << 16) & 0xFF0000) | ((value[3] << 24) & 0xFF000000));
                            
                            // -218038272: video frame header, -117374976: audio frame header
                            if(hdrID != ApproStreamVideoHeader._STREAM_VIDEO && hdrID != ApproStreamAudioHeader._STREAM_AUDIO) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                bRet = false;
                                break readLoop;
                            }
                                    
                            if(hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                // The fixed header for the frame type must be fully buffered
                                // before it is parsed; otherwise this waits for the next read.
                                if(currentSize<ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
                                    break;
                                }
                            } else if(hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                                if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
                                    break;
                                }
                            }

                            // Bounds the header length before it is used as a slice range.
                            if(hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                bRet = false;
                                break readLoop;
                            }
                            if(currentSize < hdrLen) {
                                break;
                            }
                            
                            // frame header
                            tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);

                            // read the remaining
                            currentPos = hdrLen;
                            
                            // Counts the payload bytes already buffered after the header.
                            remainLen =ringBuff.length()-currentPos;

                            lengthOfImage = 0;
                            dataType = 0;
                            if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                videoHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int) videoHeader.lDataLength;
                                dataType =0;
                                int sDevID = videoHeader.sDevID;
                            } else if(hdrID == ApproStreamAudioHeader._STREAM_AUDIO){
                                audioHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int) audioHeader.lDataLength;
                                dataType = 1;
                                int sDevID = audioHeader.sDevID;
                            }
                
                            // Keeps header plus payload within MAX_FRAME_SIZE; a negative length
                            // after the int cast is also rejected.
                            if(lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                bRet = false;
                                break readLoop;
                            }

                            // Phase 2 then re-parses this same frame from the start of the buffer
                            // after each further read.
                            if(remainLen<lengthOfImage) {
                                phase = 2;
                                break;
                            }
                            
                            tmpData =  ringBuff.subdataWithRange(currentPos, currentPos +  lengthOfImage);
                            currentPos +=lengthOfImage;
                            // dispatch data
                            if(tmpData !=null)
                                OnReceiveData(tmpData, tmpHeaderData, dataType==1 );
                            
                            // Compacts the buffer by copying the unread tail to the front, so the
                            // next frame header always starts at offset 0.
                            tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length() );
                            ringBuff.clearData();
                            ringBuff.appendData(tmpData,tmpData.length);
                            
                            currentSize = ringBuff.length();
                        }
                    }
                
                } else if(phase ==2 ) {
                    // Each read re-parses from offset 0 with the same checks as phase 1, but
                    // completes at most one frame before returning to phase 1.
                    if(ringBuff.appendData(buff, size) == true) {
                        int currentSize = ringBuff.length();
                        if(currentSize<8) {
                            // Goes back to phase 1 without parsing; any bytes already buffered are
                            // handled after the next read.
                            phase =1;
                            continue;
                        }
                        
                        value = ringBuff.subdataWithRange(0, 4);
                        hdrID = (value[0] & 0xFF | ((value[1] << 8) & 0xFF00) | ((value[2] << 16) & 0xFF0000) | ((value[3] << 24) & 0xFF000000));
                        value = ringBuff.subdataWithRange(4, 8);
                        hdrLen = (value[0] & 0xFF | ((value[1] << 8) & 0xFF00) | ((value[2] << 16) & 0xFF0000) | ((value[3] << 24) & 0xFF000000));
                                
                        if(hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                            if(currentSize<ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
                                // continue waits for the next read while phase stays 2.
                                continue;
                            }
                        } else if(hdrID == ApproStreamAudioHeader._STREAM_AUDIO){
                            if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
                                continue;
                            }
                        } else {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                            bRet = false;
                            // In phase 2 these breaks leave the whole read loop, because no inner
                            // loop encloses them.
                            break;
                        }

                        if(hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                            bRet = false;
                            break;
                        }
                        if(currentSize < hdrLen) {
                            continue;
                        }
                        
                        // frame header
                        tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);

                        // read the remaining
                        currentPos = hdrLen;
                        
                        remainLen =ringBuff.length()-currentPos;

                        lengthOfImage = 0;
                        dataType = 0;
                        
                        if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                            videoHeader.setHeader(tmpHeaderData);
                            lengthOfImage = (int) videoHeader.lDataLength;
                            dataType =0;
                            int sDevID = videoHeader.sDevID;
                        } else if(hdrID == ApproStreamAudioHeader._STREAM_AUDIO){
                            audioHeader.setHeader(tmpHeaderData);
                            lengthOfImage = (int) audioHeader.lDataLength;
                            dataType = 1;
                            int sDevID = audioHeader.sDevID;
                        }
            
                        if(lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                            bRet = false;
                            break;
                        }

                        if(remainLen<lengthOfImage) {
                            phase = 2;
                            continue;
                        }
                        
                        tmpData =  ringBuff.subdataWithRange(currentPos, currentPos +  lengthOfImage);
                        currentPos +=lengthOfImage;
                        // dispatch data
                        if(tmpData !=null)
                            OnReceiveData(tmpData, tmpHeaderData, dataType==1 );

                        tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length() );
                        ringBuff.clearData();
                        ringBuff.appendData(tmpData,tmpData.length);
                        // Any further complete frames still in the buffer are parsed in phase 1
                        // after the next read.
                        phase =1;
                    }
                }
                
            }//end while
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Socket failures, including the close made by disconnect, return true, so run takes
            // the normal exit path and closes the socket.
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
            bRet = true;
        } finally {
            LogEx.i(TAG, "Appro322L_Playback is leaving...");
        }
        return bRet;
    }
    
    @Override
    public void run() {
        try {
            available.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }


        // The ID is stored before the time check, so control calls made during the stream can use
        // it.
        _playbackID = doGetID();
        if (_playbackID == null) {
            available.release();
            return;
        }
        String playTimeCommand = doGetRecEffectiveDateTimeCommandForPlayback();
        if (playTimeCommand == null) {
            available.release();
            return;
        }
        doSearchdataForPlay(playTimeCommand);
        // Returns only when the stream ends, fails, or is stopped.
        boolean bRet = sendPlaybackRequest(); // block here

        // On a false result the socket is not closed here; disconnect or the next
        // sendPlaybackRequest closes it.
        if (bRet == false) {
            available.release();
            return;
        } else {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            LogEx.i(TAG, "Leaving Appro322L_PlaybackClient.");
            available.release();
        }
    }
    

}
