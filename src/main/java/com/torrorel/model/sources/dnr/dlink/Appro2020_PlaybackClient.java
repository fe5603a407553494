/*
 * Streams recorded video and audio from a network recorder and sends the recorder's playback
 * control commands over HTTP. startStream stores a channel and a start/end time, builds a 16-slot
 * channel mask and calls connect, which starts a worker thread that runs run(). The worker logs in
 * and gets a playback ID, checks that the start minute lies inside a recorded span, and sends a
 * search command. It then opens a raw socket, sends a GET request and splits the reply into video
 * and audio frames for OnReceiveData. The control and query methods share _playbackID with the
 * worker and return null until it is set. The caller's thread and the worker both use the volatile
 * socket, flag and ID fields.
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

public class Appro2020_PlaybackClient extends Appro2020_StreamSource implements Runnable {
    public static final int PLAYBACK_PROFILE = 1;
    public static final String TAG = "Appro2020_PlaybackClient";
    /**
     * Static, so all instances share it. Only doCheckRecordingMode writes it, and
     * doSetRecordingModeAuto reads it to pick the opposite mode.
     */
    private static ApproClientDefines.ApproDeviceRecordingMode _mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
    /**
     * Fair semaphore with one permit that run() holds for its whole session. A worker started by a
     * restart waits here until the previous worker releases it.
     */
    private volatile Semaphore available;
    /**
     * Set by connect and cleared by disconnect. The socket read loop in sendPlaybackRequest runs
     * only while it is true.
     */
    private volatile boolean _bIsPlaying;
    private int _channelNo = 0;
    /**
     * Sixteen comma-separated 0/1 flags with a 1 only in the slot for _channelNo. It is sent with
     * the search and stream commands.
     */
    private String _playChannelsString = null;
    /**
     * Expected as "Y/M/D h:m". It is split on a space, then on "/" and ":", by
     * doCheckDateTimeForPlayback and doGetRecEffectiveDateTimeCommandForPlayback.
     */
    private String _playStartTime = null;
    private String _playEndTime = null;
    private String _playChannelString = null;
    /**
     * Session ID from doGetID. Every do* control command needs it, and getRecordedMins clears it
     * when a request fails.
     */
    private volatile String _playbackID;
    private volatile Socket socket;
    private volatile Thread _threadStreamSource;
    /**
     * Daemon timer created by getRecordedMins when it had to fetch a new ID. stopStream and
     * invalidateGetPlayIDTimer cancel and clear it.
     */
    private volatile Timer _timer;

    public Appro2020_PlaybackClient() {
        available = new Semaphore(1, true);
        _playbackID = null;
        _bIsPlaying = false;
        socket = null;
        _timer = null;
    }

    @Override
    public void startStream() {
        // Restarts with the stored channel and times. It does nothing until the three-argument
        // overload has set both times.
        if (this._playStartTime != null && this._playEndTime != null) {
            startStream(_channelNo, _playStartTime, _playEndTime);
        }
    }

    public void startStream(int ch, String startTime, String endTime) {
        // Stops any running worker before the fields it reads are replaced. The new worker then
        // waits on the semaphore until the old one has released it.
        stopStream();
        this._playStartTime = startTime;
        this._playEndTime = endTime;
        _channelNo = ch;
        _playChannelString = "" + _channelNo;
        // Example: channel 2 gives "0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0". A channel outside 0..15
        // gives all zeros.
        _playChannelsString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                this._channelNo == 0 ? 1 : 0,
                this._channelNo == 1 ? 1 : 0,
                this._channelNo == 2 ? 1 : 0,
                this._channelNo == 3 ? 1 : 0,
                this._channelNo == 4 ? 1 : 0,
                this._channelNo == 5 ? 1 : 0,
                this._channelNo == 6 ? 1 : 0,
                this._channelNo == 7 ? 1 : 0,
                this._channelNo == 8 ? 1 : 0,
                this._channelNo == 9 ? 1 : 0,
                this._channelNo == 10 ? 1 : 0,
                this._channelNo == 11 ? 1 : 0,
                this._channelNo == 12 ? 1 : 0,
                this._channelNo == 13 ? 1 : 0,
                this._channelNo == 14 ? 1 : 0,
                this._channelNo == 15 ? 1 : 0
        );

        // Returns right away; the login, search and streaming happen on the worker thread.
        connect();
    }

    @Override
    public void stopStream() {
        LogEx.i(TAG, "stopStream()");
        // Cancelled before disconnect so no timer outlives the stream. Unlike
        // invalidateGetPlayIDTimer, this is not done under the instance lock.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        disconnect();
    }

    /**
     * Cancels and clears the timer while holding this instance's monitor, so two callers can't
     * both cancel the same timer.
     */
    void invalidateGetPlayIDTimer() {
        synchronized (this) {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    public void doSetRecordingModeAuto() {
        // Toggles based on the mode last read by doCheckRecordingMode, not the mode last sent. Two
        // calls with no check in between send the same mode twice.
        if (_mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off) {
            setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
        } else {
            setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
        }
    }

    public void setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode recordingMode) {
        // The enum's ordinal is sent as the mode number, so the command depends on the order of
        // the constants in ApproDeviceRecordingMode.
        String strCmd = String.format(COMMAND_PLAYBACK_RECORDING_CMD, recordingMode.ordinal());
        try {
            // Runs the request as an async task but blocks on get() until it finishes. The reply
            // is discarded, and an interrupt or failure is only printed.
            new httpRequestAsync().execute(_host, String.valueOf(_port), strCmd).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public String doPlay() {
        String retStr;
        // Returns null without sending anything when no playback session exists. Otherwise it
        // returns whatever httpRequest extracts under the play key.
        if (_playbackID == null) return null;

        String strCmd = String.format(COMMAND_PLAYBACK_PLAY, _playbackID);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_KEY);
        return retStr;
    }

    public String doGoto(int timeToJump) {
        String retStr;
        if (_playbackID == null) return null;
        // The jump value is formatted straight into the command. gotoTime checks the reply's
        // shape.
        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_TIME_JUMP, _playbackID, timeToJump);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY);

        return retStr;
    }

    public String doSpeed(String rate) {
        String retStr;
        if (_playbackID == null) return null;

        // rate is the device's speed code, such as "104", not a multiplier. playSpeed does that
        // mapping.
        String strCmd = String.format(COMMAND_PLAYBACK_PLAY_SPEED, _playbackID, rate);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PLAY_SPEED_KEY);
        return retStr;
    }

    public String doPause() {
        String retStr;
        if (_playbackID == null) return null;

        String strCmd = String.format(COMMAND_PLAYBACK_PAUSE, _playbackID);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_PAUSE_KEY);
        return retStr;
    }

    public String doStop() {
        String retStr;
        if (_playbackID == null) return null;

        String strCmd = String.format(COMMAND_PLAYBACK_STOP, _playbackID);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_STOP_KEY);
        return retStr;
    }

    /**
     * Package-private status query. It has the same null-without-session rule as the other do*
     * commands.
     */
    String doCheckPlayStatus() {
        String retStr;
        if (_playbackID == null) return null;

        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_PLAY_STATUS, _playbackID);
        retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY);

        return retStr;
    }

    public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
        // Needs no playback ID; the query uses a fixed command with no arguments.
        String strCmd = String.format(COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD);
        String retStr = httpRequest(_host, _port, strCmd, COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY);

        ApproClientDefines.ApproDeviceRecordingMode mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;

        // On failure the mode falls back to RM_Off, and the shared _mode is not updated.
        if (retStr.equals(HTTP_REQUEST_FAIL)) return mode;

        // Any reply other than HTTP_REQUEST_FAIL must be an integer string, since Integer.valueOf
        // throws otherwise. Numbers other than 0 and 1 leave the mode at RM_Off.
        switch (Integer.valueOf(retStr).intValue()) {
            case 0: {
                mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
                break;
            }
            case 1: {
                mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Always;
                break;
            }
            default:
                break;
        }

        // Stored in the static field, so every instance sees this result in
        // doSetRecordingModeAuto.
        _mode = mode;

        return mode;
    }

    /**
     * mapID is one lowercase hex digit used as a bit mask of channels 1 to 4: bit 0 is channel 1
     * and bit 3 is channel 4. Example: "b" is 1011 in binary, so channels 1, 2 and 4 match. "0",
     * uppercase digits and any other string match nothing.
     */
    boolean checkChannelFromChannelMap(String mapID, int ch) {
        if (mapID.equals("1")) {
            if (ch == 1) return true;
        } else if (mapID.equals("2")) {
            if (ch == 2) return true;
        } else if (mapID.equals("3")) {
            if (ch == 1 || ch == 2) return true;
        } else if (mapID.equals("4")) {
            if (ch == 3) return true;
        } else if (mapID.equals("5")) {
            if (ch == 1 || ch == 3) return true;
        } else if (mapID.equals("6")) {
            if (ch == 2 || ch == 3) return true;
        } else if (mapID.equals("7")) {
            if (ch == 1 || ch == 2 || ch == 3) return true;
        } else if (mapID.equals("8")) {
            if (ch == 4) return true;
        } else if (mapID.equals("9")) {
            if (ch == 1 || ch == 4) return true;
        } else if (mapID.equals("a")) {
            if (ch == 2 || ch == 4) return true;
        } else if (mapID.equals("b")) {
            if (ch == 1 || ch == 2 || ch == 4) return true;
        } else if (mapID.equals("c")) {
            if (ch == 3 || ch == 4) return true;
        } else if (mapID.equals("d")) {
            if (ch == 1 || ch == 3 || ch == 4) return true;
        } else if (mapID.equals("e")) {
            if (ch == 2 || ch == 3 || ch == 4) return true;
        } else if (mapID.equals("f")) {
            if (ch == 1 || ch == 2 || ch == 3 || ch == 4) return true;
        }

        return false;
    }

    public int playSpeed(int requireSpeed) {
        String speedrate = null;
        // Maps a speed where 1000 means normal into the device's codes: "1" for normal, and 100
        // plus the multiplier for faster speeds, such as 4000 to "104".
        switch (requireSpeed) {
            case 1000: {
                speedrate = "1";
                break;
            }
            case 2000: {
                speedrate = "102";
                break;
            }
            case 4000: {
                speedrate = "104";
                break;
            }
            case 8000: {
                speedrate = "108";
                break;
            }
            case 16000: {
                speedrate = "116";
                break;
            }
            case 32000: {
                speedrate = "132";
                break;
            }
            default:
                break;
        }

        // Returns 0 when there is no playback session.
        String retStatus = doSpeed(speedrate);
        if (retStatus == null) return 0;
        // The device may settle on a different speed. Its code is mapped back, so a request of
        // 8000 ("108") answered with "104" returns 4000. An unknown or non-numeric reply returns
        // 0.
        if (retStatus.equals(speedrate) == false) {
            int newSpeed = 0;
            try {
                switch (Integer.valueOf(retStatus).intValue()) {
                    case 1: {
                        newSpeed = 1000;
                        break;
                    }

                    case 102: {
                        newSpeed = 2000;
                        break;
                    }

                    case 104: {
                        newSpeed = 4000;
                        break;
                    }

                    case 108: {
                        newSpeed = 8000;
                        break;
                    }

                    case 116: {
                        newSpeed = 16000;
                        break;
                    }

                    case 132: {
                        newSpeed = 32000;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            }
            requireSpeed = newSpeed;
        }

        return requireSpeed;
    }

    public boolean gotoTime(int timeToJump) {
        String ret = doGoto(timeToJump);
        if (ret == null) return false;

        String[] tokens = ret.split(",");
        // Success is judged only by the reply's shape: exactly six comma-separated fields, as in
        // "2020,5,1,10,30,0".
        return tokens.length == 6;
    }

    /**
     * Returns true when the start minute of _playStartTime lies inside a recorded span on the
     * selected channel. The seconds field of each span is ignored. It needs _playbackID, which
     * run() obtains first.
     */
    private boolean doCheckDateTimeForPlayback() {
        String[] tokens = _playStartTime.split(" ");
        String[] dateToken = tokens[0].split("/");
        String[] timeToken = tokens[1].split(":");

        // The first page is asked for from record index 0. The date parts are sent exactly as
        // typed, leading zeros included.
        String strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, _playChannelString, 0, dateToken[0], dateToken[1], dateToken[2]);
        String retStr = httpRequest(_host, _port, strCmd, null);
        int startY = Integer.valueOf(dateToken[0]);
        int startM = Integer.valueOf(dateToken[1]);
        int startD = Integer.valueOf(dateToken[2]);
        int starth = Integer.valueOf(timeToken[0]);
        int startm = Integer.valueOf(timeToken[1]);

        int totalRecord;
        // A reply without a total counts as zero records. Then the first missing entry ends the
        // search.
        String retTotal = getDataInKey(retStr, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
        if (retTotal != null) {
            totalRecord = Integer.valueOf(retTotal).intValue();
        } else {
            totalRecord = 0;
        }
        // Each reply holds entries keyed "rectime0", "rectime1" and so on, each
        // "Y,M,D,h,m,s;Y,M,D,h,m,s". n moves on only after an entry has been read. A missing key
        // fetches the page that starts at index n.
        for (int n = 0;;) {
            String key = String.format(Locale.US, "rectime%d", n);
            String strObj = getDataInKey(retStr, key);
            if (strObj == null) {
                // Once n reaches the reported total, nothing is left to fetch.
                if (n >= totalRecord) break;
                strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, _playChannelString, n, dateToken[0], dateToken[1], dateToken[2]);
                retStr = httpRequest(_host, _port, strCmd, null);
                // A page without the start key means the device returned no more data, so the
                // search stops rather than requesting the same index again.
                if (getDataInKey(retStr, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null) break;
                continue;
            }
            String[] startAndEnd = strObj.split(";");
            if (startAndEnd.length == 2) {
                String[] thisStart = startAndEnd[0].split(",");
                String[] thisEnd = startAndEnd[1].split(",");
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

                    // A span that runs past midnight is compared as whole times, year to minute.
                    long at = ((startY * 100L + startM) * 100 + startD) * 10000 + starth * 100 + startm;
                    // Example: span 2020/5/1 23:30 to 2020/5/2 00:15 and start 2020/5/2 00:05 give
                    // 202005012330 ≤ 202005020005 ≤ 202005020015, so it matches.
                    if (thisEndD != thisStartD && at >= ((thisStartY * 100L + thisStartM) * 100 + thisStartD) * 10000 + thisStarth * 100 + thisStartm
                            && at <= ((thisEndY * 100L + thisEndM) * 100 + thisEndD) * 10000 + thisEndh * 100 + thisEndm) {
                        return true;
                    }

                    // Within one day, fields are compared one by one rather than as a single
                    // timestamp. A span therefore matches only when the year, month, day and hour
                    // each lie within that span's own bounds.
                    if (startY >= thisStartY && startY <= thisEndY && startM >= thisStartM && startM <= thisEndM && startD >= thisStartD && startD <= thisEndD && starth >= thisStarth && starth <= thisEndh) {

                        // The start hour lies strictly between the span's first and last hours, so
                        // any minute matches.
                        if (starth > thisStarth && starth < thisEndh) {
                            return true;
                        }

                        // The start hour is the span's first hour and the span runs into later
                        // hours, so only the lower minute bound applies.
                        if (starth == thisStarth && starth < thisEndh && startm >= thisStartm) {
                            return true;
                        }

                        // The start hour is the span's last hour, so only the upper minute bound
                        // applies.
                        if (starth > thisStarth && starth == thisEndh && startm <= thisEndm) {
                            return true;
                        }

                        // The span lies within one hour. Example: span 10:20–10:40 and start 10:30
                        // match here.
                        if (starth == thisStarth && starth == thisEndh && startm >= thisStartm && startm <= thisEndm) {
                            return true;
                        }
                    }
                }
            }
            n++;
        }
        return false;
    }

    /**
     * Returns null when the start minute isn't recorded, so run() stops before searching.
     * Otherwise it returns the search command text for the channel mask and time window.
     */
    public String doGetRecEffectiveDateTimeCommandForPlayback() {
        String result;
        if (doCheckDateTimeForPlayback() == false) return null;
        String startTime, endTime;
        String[] tokens;
        String[] dateToken;
        String[] timeToken;

        tokens = _playStartTime.split(" ");
        dateToken = tokens[0].split("/");
        timeToken = tokens[1].split(":");
        // Seconds are forced to 0. Example: "2020/05/01 10:30" becomes "2020,05,01,10,30,0".
        startTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", dateToken[0], dateToken[1], dateToken[2], timeToken[0], timeToken[1]);

        tokens = _playEndTime.split(" ");
        dateToken = tokens[0].split("/");
        timeToken = tokens[1].split(":");
        endTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", dateToken[0], dateToken[1], dateToken[2], timeToken[0], timeToken[1]);

        result = String.format(COMMAND_PLAYBACK_SEARCH_CMD, _playChannelsString, startTime, endTime);
        return result;
    }

    /**
     * Sends the search with the text from doGetRecEffectiveDateTimeCommandForPlayback. The reply
     * is ignored, and nothing is sent without a session.
     */
    public void doSearchdataForPlay(String playTimeCommand) {
        if (_playbackID == null) return;

        String strCmd = String.format(COMMAND_PLAYBACK_SEARCH, _playbackID, playTimeCommand);
        httpRequest(_host, _port, strCmd, null);
    }

    /**
     * Needs no playback ID. Each reply line "key=Y,M,D" sets the bit for its day number. Lines
     * without exactly one '=' or three comma fields are skipped.
     */
    public BitArrayBufferEx getRecordedDays(int ch, int year, int month) {
        String strCmd = String.format(COMMAND_PLAYBACK_GET_DAY_LIST, year, month, ch);
        String retStr = httpRequest(_host, _port, strCmd, null);
        String[] dataLines = retStr.split("\r\n");
        if (dataLines.length <= 0) return null;

        BitArrayBufferEx bitData = new BitArrayBufferEx(4);
        for (String s : dataLines) {
            String[] dataParts = s.split("=");
            if (dataParts.length != 2) continue;

            String[] days = dataParts[1].split(",");
            if (days.length != 3) continue;

            // days
            bitData.setBit(Integer.valueOf(days[2]), true);
        }

        return bitData;
    }

    /**
     * Returns a 1440-bit map of the day in which bit hour*60+minute is set for each recorded
     * minute. It returns null when no ID can be obtained, a request fails, or the first reply
     * lacks the start or total key.
     */
    public BitArrayBufferEx getRecordedMins(int ch, int year, int month, int day) {
        boolean bNeedMaintainTimer = false;
        if (_playbackID == null) {
            // An ID fetched here stays in _playbackID, so later calls and run() reuse the session.
            _playbackID = doGetID();
            if (_playbackID == null || _playbackID.length() == 0) return null;
            bNeedMaintainTimer = true;
        }

        if (bNeedMaintainTimer) {
            _timer = new Timer(true);
        }

        BitArrayBufferEx returnData = new BitArrayBufferEx(1440 / 8);
        String strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, ch, 0, year, month, day);

        String retStr = httpRequest(_host, _port, strCmd, null);
        if (HTTP_REQUEST_FAIL.equals(retStr)) {
            // The ID is dropped so the next call logs in again rather than reusing a session the
            // device rejected.
            _playbackID = null;
            returnData = null;
            return null;
        }

        String strObj = getDataInKey(retStr, COMMAND_PLAYBACK_GET_LIST_START_KEY);
        if (strObj == null) {
            return null;
        }

        int totalRecord;
        String retTotal = getDataInKey(retStr, COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY);
        if (retTotal != null) {
            totalRecord = Integer.valueOf(retTotal).intValue();
        } else {
            return null;
        }

        // The same paging as doCheckDateTimeForPlayback: found entries advance n, and a missing
        // one fetches the page starting at n.
        for (int n = 0;;) {
            String retStr2 = getDataInKey(retStr, "rectime" + n);
            if (retStr2 != null) {
                String[] startAndEnd = retStr2.split(";");
                if (startAndEnd.length == 2) {

                    String startTime = startAndEnd[0];
                    String endTime = startAndEnd[1];
                    String[] thisStart = startTime.split(",");
                    String[] thisEnd = endTime.split(",");
                    if (thisStart.length == 6) {
                        // Only the hour and minute fields are used. The span's date is ignored, so
                        // every span is mapped onto the requested day's minutes.
                        int thisStarth = Integer.valueOf(thisStart[3]);
                        int thisStartm = Integer.valueOf(thisStart[4]);

                        int thisEndh = Integer.valueOf(thisEnd[3]);
                        int thisEndm = Integer.valueOf(thisEnd[4]);

                        // The span's minutes are filled in order through its end minute. Example:
                        // 10:58–11:01 sets bits 658, 659, 660 and 661. If the end hour is below
                        // the start hour, the loop sets nothing.
                        for (int hourCounter = thisStarth, minCounter = thisStartm; hourCounter <= thisEndh;) {
                            if (hourCounter == thisEndh) {
                                if (minCounter > thisEndm) break;
                                int min = hourCounter * 60 + minCounter;
                                // Keeps the index inside the 1440-minute map.
                                if (min < 1440)
                                    returnData.setBit(min, true);
                            } else {
                                int min = hourCounter * 60 + minCounter;
                                if (min < 1440)
                                    returnData.setBit(min, true);
                            }

                            // Moves to minute 0 of the next hour after minute 59.
                            if (minCounter >= 59) {
                                minCounter = 0;
                                hourCounter++;
                            } else {
                                minCounter++;
                            }
                        }
                    }
                }

                n++;
                continue;
            }

            // The key is absent and n has reached the total, so every record has been read.
            if (n >= totalRecord) break;
            strCmd = String.format(COMMAND_PLAYBACK_GET_MINUTE_LIST, _playbackID, ch, n, year, month, day);
            retStr = httpRequest(_host, _port, strCmd, null);
            if (getDataInKey(retStr, COMMAND_PLAYBACK_GET_LIST_START_KEY) == null) break;
        }

        return returnData;
    }

    @Override
    public void connect() {
        // Only one worker is started while the flag is set, so a second call does nothing until
        // disconnect clears it.
        if (_bIsPlaying) {
            LogEx.i(TAG, "Playback is playing.");
            return;
        }

        // Set before the thread starts, so the read loop in sendPlaybackRequest sees true when it
        // begins.
        _bIsPlaying = true;
        _threadStreamSource = new Thread(this);
        _threadStreamSource.start();
    }

    @Override
    public void disconnect() {
        // Nothing to stop when no worker was started or disconnect has already run.
        if (_threadStreamSource == null) {
            LogEx.i(TAG, "Playback _threadStreamSource is NULL.");
            return;
        }

        // Clearing the flag ends the read loop at its next check, and the interrupt wakes its
        // sleep. A blocking socket read is not woken by an interrupt, so the socket is closed to
        // end it.
        _bIsPlaying = false;
        _threadStreamSource.interrupt();
        // Cleared so a second disconnect returns at the null check.
        _threadStreamSource = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String doGetID() {
        String status;
        // An existing session is returned as is, without logging in again.
        if (_playbackID == null) {
            status = null;
            // Up to three login attempts 10 ms apart, stopping at the first "1" reply.
            for (int nRetry = 0; nRetry < 3; nRetry++) {
                LogEx.i(TAG, String.format(Locale.US, "Playback %dth connecting...", nRetry + 1));
                status = httpRequest(_host, _port, COMMAND_LOGIN, COMMAND_LOGIN_KEY);
                if (status.compareTo("1") == 0)
                    break;

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A last login reply of "0" or a failure ends here with null. Any other reply goes on
            // to request a playback ID.
            if ("0".equals(status) || HTTP_REQUEST_FAIL.equals(status)) return null;

            status = httpRequest(_host, _port, COMMAND_PLAYBACK_GET_PLAY_ID, COMMAND_PLAYBACK_GET_PLAY_ID_KEY);
            // A failed request yields null, so callers see the same result as a refused login.
            if (HTTP_REQUEST_FAIL.equals(status)) status = null;
        } else {
            status = _playbackID;
        }
        return status;
    }

    // Appro2020 playback request.
    public boolean sendPlaybackRequest() {
        LogEx.i(TAG, "Appro2020_Playback is starting...");
        try {
            // Streaming Data
            String path = String.format(COMMAND_PLAYBACK_STREAM, _playbackID, _playChannelsString, PLAYBACK_PROFILE);
            byte[] buff = new byte[BUFFER_SIZE];

            SocketAddress sc_add;
            try {
                // The host name is resolved here, on the worker thread, before any socket is
                // opened.
                InetAddress serverAddr = InetAddress.getByName(_host);
                sc_add = new InetSocketAddress(serverAddr, _port);
            } catch ( UnknownHostException e) {
                e.printStackTrace();
                // A lookup failure returns true, so run() takes its normal exit path.
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
                return true;
            }

            try {

                // Any socket from an earlier session is closed before a new one is made.
                // disconnect closes the socket stored in this field.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = new Socket();

                // Connection attempt times out after 5000 ms.
                socket.connect(sc_add, 5000);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                String getLine;
                getLine = String.format(HTTP_GET_PATTERN, path);

                // The request line is written and flushed before the header block.
                out.write(new String(getLine.getBytes(), "UTF-8"));
                out.flush();

                String hostHeader = String.format(HEADER_HOST, _host);
                String authHeader = null;
                // Basic authentication is added only when both the user name and the password are
                // non-empty. NO_WRAP keeps the encoded value on one header line.
                if (_userName.isEmpty() == false &&
                        _password.isEmpty() == false) {
                    String tmpstr = String.format(Locale.US,"%s:%s", _userName, _password);
                    authHeader = "Authorization: Basic " + Base64.encodeToString(tmpstr.getBytes(), Base64.NO_WRAP) + "\r\n";
                }
                String crLf;

                if (authHeader != null) {
                    // The header block ends with a blank line, which ends the GET request.
                    crLf = String.format(Locale.US,"%s%s%s%s\r\n\r\n", hostHeader, HEADER_USER_AGENT, authHeader, HEADER_CONNECTION);
                } else {
                    crLf = String.format(Locale.US,"%s%s%s\r\n\r\n", hostHeader, HEADER_USER_AGENT, HEADER_CONNECTION);
                }
                out.write(new String(crLf.getBytes(), "UTF-8"));
                out.flush();
                // The listener is told that playback started as soon as the request is sent,
                // before the reply's status line has been read.
                _listener.mediaPlayRequestStatus(-1,
                        null,
                        null,
                        ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);

                socket.setReceiveBufferSize(BUFFER_SIZE);
                socket.setKeepAlive(true);

                // Parser state: 0 waits for the end of the HTTP headers, 1 splits out complete
                // frames, and 2 waits for the rest of an incomplete frame.
                int tag = 0;

                // Accumulates received bytes across reads until a whole header block or frame is
                // available.
                ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
                byte[] headersData;

                InputStream inn = socket.getInputStream();
                inn.mark(BUFFER_SIZE);

                ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
                ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();
                while (_bIsPlaying) {
                    // Blocks until data arrives. disconnect ends the wait by closing the socket,
                    // which makes read throw an IOException.
                    int size = inn.read(buff);

                    // read() returns -1 at end of stream, which ends the loop. On 0 the loop sleeps
                    // 100 ms and retries.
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

                    if (tag == 0) {
                        // When appendData reports false, this chunk is not parsed and the loop
                        // reads again.
                        if (ringBuff.appendData(buff, size) == false) continue;

                        // Check 0x0D0A0D0A("\r\n\r\n")
                        int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                        if (pos != -1) {
                            // headersData - include 0x0D0A0D0A
                            headersData = ringBuff.subdataWithRange(0, pos + 4);
                            // Check if sever has responsed HTTP 200 OK
                            String[] statusLine = getStatusLine(headersData);
                            // A status line that can't be parsed is accepted. Only one whose
                            // second field lacks "200" ends the stream.
                            if (statusLine != null && (statusLine[1].contains("200") == false)) {
                                ringBuff.clearData();
                                LogEx.i(TAG, "Playback connection status is not 200 OK.");
                                return false;
                            }


                            // Bytes after the headers are already stream data, so they are kept at
                            // the front of the buffer for state 1.
                            byte[] tmpData = ringBuff.subdataWithRange(pos + 4, ringBuff.length());
                            ringBuff.clearData();
                            ringBuff.appendData(tmpData, tmpData.length);

                            tag = 1;
                        } else {
                            // No header end found yet, and the buffer has passed the frame limit,
                            // so the reply is not the expected format.
                            if (ringBuff.length() > MAX_FRAME_SIZE) {
                                // data error. do not match any patterns.
                                ringBuff.clearData();
                                LogEx.i(TAG, "Playback ringBuff.length() > MAX_FRAME_SIZE");
                                return false;
                            }
                        }
                    } else if (tag == 1) {
                        if (ringBuff.appendData(buff, size) == false) continue;
                        // Consumes every complete frame now buffered, then breaks to read more
                        // once a header or payload is incomplete.
                        while (true) {
                            int posOfSOI = 0, remainLen, lengthOfImage = 0;
                            int dataType = 0; // dataType = 0 : video data
                            // dataType = 1 : audio data

                            int currentSize = ringBuff.length();
                            // At least 8 bytes are needed for the 4-byte type ID and the 4-byte
                            // header length.
                            if (currentSize < 8) break;

                            int hdrID;
                            int hdrLen;
                            byte[] tmpHeaderData;

                            byte[] value = ringBuff.subdataWithRange(0, 4);
                            // Both fields are little-endian 32-bit integers. Example: bytes 0x10
                            // 0x00 0x00 0x00 give 16.
                            hdrID = (value[0] & 0x000000FF) | ((value[1] & 0x000000FF) << 8) | ((value[2] & 0x000000FF) << 16) | ((value[3] & 0x000000FF) << 24);


                            value = ringBuff.subdataWithRange(4, 8);
                            hdrLen = (value[0] & 0x000000FF) | ((value[1] & 0x000000FF) << 8) | ((value[2] & 0x000000FF) << 16) | ((value[3] & 0x000000FF) << 24);

                            // Waits until the fixed header size for this stream type is buffered.
                            // Any other type ID ends the stream.
                            if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
                                    break;
                                }
                            } else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                                if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
                                    break;
                                }
                            } else {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                return false;
                            }
                            // A header length below 8 would not cover the ID and length fields.
                            // One above MAX_FRAME_SIZE could never fit the buffer.
                            if (hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                return false;
                            }
                            if (currentSize < hdrLen) {
                                break;
                            }
                            // The payload starts right after hdrLen header bytes.
                            tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                            posOfSOI = hdrLen;

                            int currentPos = posOfSOI;
                            remainLen = ringBuff.length() - posOfSOI;
                            lengthOfImage = 0;
                            dataType = 0; // dataType = 0 : video data

                            if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                // video data;
                                videoHeader.setHeader(tmpHeaderData);

                                // The payload length comes from the header just parsed.
                                lengthOfImage = (int) videoHeader.lDataLength;
                                dataType = 0;
                                int sDevID = videoHeader.sDevID;
                            } else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                                // audio data;
                                audioHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int) audioHeader.lDataLength;
                                dataType = 1;
                                int sDevID = audioHeader.sDevID;
                            }

                            // Keeps header plus payload within MAX_FRAME_SIZE.
                            if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                return false;
                            }

                            // The payload is not all here yet, so the parser moves to state 2 and
                            // reads more before trying this frame again.
                            if (remainLen < lengthOfImage) {
                                tag = 2;
                                break;
                            }

                            byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                            currentPos += lengthOfImage;
                            if (tmpData != null) {
                                // The final argument marks audio payloads; video payloads pass
                                // false.
                                OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                            }

                            // The bytes after this frame move to the front of the buffer. Example:
                            // 1000 buffered bytes, a 40-byte header and a 900-byte payload leave
                            // 60 bytes.
                            tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                            ringBuff.clearData();
                            ringBuff.appendData(tmpData, tmpData.length);
                            currentSize = ringBuff.length();
                        }
                    } else if (tag == 2) {
                        // Each new read re-parses the header at the front of the buffer and
                        // handles at most one frame. Further complete frames left in the buffer
                        // are parsed in state 1 after the next read.
                        if (ringBuff.appendData(buff, size) == false) continue;

                        // Header or Frame is not complete.
                        int posOfSOI = 0, remainLen, lengthOfImage;
                        int dataType = 0; // dataType = 0 : video data
                        // dataType = 1 : audio data

                        int currentSize = ringBuff.length();
                        // Too few bytes for a header, so parsing returns to state 1 after the next
                        // read.
                        if (currentSize < 8) {
                            tag = 1;
                            continue;
                        }

                        int hdrID;
                        int hdrLen;
                        byte[] tmpHeaderData;

                        byte[] value = ringBuff.subdataWithRange(0, 4);
                        hdrID = (value[0] & 0x000000FF) | ((value[1] & 0x000000FF) << 8) | ((value[2] & 0x000000FF) << 16) | ((value[3] & 0x000000FF) << 24);

                        value = ringBuff.subdataWithRange(4, 8);
                        hdrLen = (value[0] & 0x000000FF) | ((value[1] & 0x000000FF) << 8) | ((value[2] & 0x000000FF) << 16) | ((value[3] & 0x000000FF) << 24);

                        if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                            if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
                                // Staying in state 2 makes the next read append more bytes before
                                // the header is parsed again.
                                continue;
                            }
                        } else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                            if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
                                continue;
                            }
                        } else {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                            return false;
                        }
                        if (hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                            return false;
                        }
                        if (currentSize < hdrLen) {
                            continue;
                        }
                        tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                        posOfSOI = hdrLen;

                        int currentPos = posOfSOI;
                        remainLen = ringBuff.length() - posOfSOI;
                        lengthOfImage = 0;
                        dataType = 0; // dataType = 0 : video data

                        if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                            // video data;
                            videoHeader.setHeader(tmpHeaderData);

                            lengthOfImage = (int) videoHeader.lDataLength;
                            dataType = 0;
                            int sDevID = videoHeader.sDevID;
                        } else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                            // audio data;
                            audioHeader.setHeader(tmpHeaderData);
                            lengthOfImage = (int) audioHeader.lDataLength;
                            dataType = 1;
                            int sDevID = audioHeader.sDevID;
                        }

                        if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                            LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                            return false;
                        }

                        if (remainLen < lengthOfImage) {
                            // The payload is still incomplete, so the parser stays in state 2 and
                            // waits for more data.
                            continue;
                        }

                        byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                        currentPos += lengthOfImage;
                        if (tmpData != null) {
                            OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                        }

                        tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                        ringBuff.clearData();
                        ringBuff.appendData(tmpData, tmpData.length);
                        currentSize = ringBuff.length();
                        // The pending frame is done, so parsing returns to state 1.
                        tag = 1;
                    }
                }
            } catch ( UnknownHostException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when _bIsPlaying is cleared, the stream ends or an IOException ends the
            // loop. Only a bad response or bad framing returns false.
            return true;
        } finally {
            // Logs on every return path, including the false returns inside the read loop.
            LogEx.i(TAG, "Appro2020_Playback is leaving...");
        }
    }

    @Override
    public void run() {

        try {
            // An interrupt while waiting returns without a permit, so there is nothing to release.
            available.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return;
        }
        // Each return after the acquire releases the permit, so a later worker can run.
        _playbackID = doGetID();
        if (_playbackID == null){
            available.release();
            return;
        }

        // The search and stream commands are built only after the start minute is confirmed as
        // recorded.
        String playCommand = doGetRecEffectiveDateTimeCommandForPlayback();
        if (playCommand == null){
            available.release();
            return;
        }

        doSearchdataForPlay(playCommand);

        // A false result returns without closing the socket in this method.
        if (sendPlaybackRequest() == false){
            available.release();
            return;
        }

        // After a normal end of streaming, the socket is closed here.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogEx.i(TAG, "Leaving Appro2020_PlaybackClient.");
        available.release();
    }
}
