/*
 * Collects recording streams sent by bound clients through a Messenger and turns them into a
 * single MP4 file. Each client is tracked by the hash code of its reply Messenger, which keys both
 * the clients list and the ClientState map. Data messages either feed a shared Mp4Encoder, once
 * both a video setup and an audio setup have been registered, or append to a per-client raw file.
 * A stop message then closes that file, converts the raw audio to AAC, muxes it with the video and
 * reports the outcome to the client as a log message and to the user as a toast. The path fields
 * and the mFW/mFH/mTime/mSR values are shared state, filled in by earlier messages and read by the
 * stop handling and the delayed muxing task.
 */
package com.drarano.mydlink.record;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.drarano.sw1.utils.aacc;
import com.drarano.sw1.utils.hhaa;

import lib.core.mp4.Mp4Encoder;
import lib.core.record.convert.R;
import lib.core.record.convert.RawToAacConverter;
import lib.core.settings.storage.config.reader.SettingsReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordService extends Service {
    /**
     * Reply Messengers of registered clients; sendLog only reaches a client while its Messenger is
     * still in this list.
     */
    public ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Defaults only: the stop handling overwrites mSR, mBR, mCH and mTime with the "REC" settings
     * before any conversion uses them.
     */
    public long mSR = 8000; //Audio
    public long mBR = 176000; //Audio
    public int mCH = 1; //Audio

    /**
     * Frame size passed to combineToMp4; overwritten from the stop message's
     * "record_fw"/"record_fh" values.
     */
    public int mFW = 320;
    public int mFH = 480;
    public int mTime = 10;
    /**
     * Video and audio parameters handed to the Mp4Encoder; filled in by add-client messages whose
     * type is 2 (video) or 3 (audio).
     */
    public int mVideoWidth = 320;
    public int mVideoHeight = 480;

    public int mAudioSampleRate = 44100;
    public int mAudioChannels = 1;
    public int mAudioBitRate = 16;

    /**
     * All bound clients share this single Messenger, so every message is handled one after another
     * by the same IncomingHandler.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Per-client state keyed by the reply Messenger's hashCode(); data and stop messages look it
     * up with the same key.
     */
    public HashMap<Integer, ClientState> hashMap = new HashMap<>();

    /**
     * Non-null only between the add-client message that completes both setups and a type-2 stop,
     * which finishes it and clears it.
     */
    public Mp4Encoder mp4Encoder = null;
    /**
     * Both flags must be true before an encoder is created; the stop message clears them again.
     */
    public boolean hasVideoSetup = false;
    public boolean hasAudioSetup = false;

    @Override
    public void onCreate(){
        NotificationManager notificationmanger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through Message objects, so binding hands out the
        // Messenger's binder.
        return this.messenger.getBinder();
    }

    @Override
    public void onDestroy(){
    }


    /**
     * The ordinal order matches the integer "type" codes that getRecordTypeFromMessageId maps
     * from: 0 MJPEG through 4 ULAW.
     */
    public enum RecordType {
        MJPEG,
        H264,
        H265,
        PCM,
        ULAW,
    }

    /**
     * Holds what one client is recording: its type, the latest chunk received, and the open output
     * stream once the first chunk has been written.
     */
    public class ClientState {
        public RecordType type;
        /**
         * Only the most recent chunk; each data message replaces it before writeClientData runs.
         */
        public byte[] data;
        public BufferedOutputStream mBos;

        /**
         * Includes the type's extension once a data message has set it, for example "clip" becomes
         * "clip.h264" for type 1.
         */
        public String fileName;
        public String folderPath;
        public String fullPath;
        public String subFolder;

        public ClientState(int hashCode){

        }
    }
    public String rawAudioPath = "";
    public String rawVideoPath = "";
    public String wavAudioPath = "";
    public String aacAudioPath = "";
    public String videoPath = "";
    public String mp4Path = "";

    /**
     * Maps a type code to a raw-file extension: 1 gives ".h264", 2 gives ".h265", and 0 or any
     * other code gives an empty string.
     */
    public static String getExtension(RecordService mService, int inType) {
        switch (inType) {
            case 0:
                return "";
            case 1:
                return ".h264";
            case 2:
                return ".h265";
        }
        return "";

    }

    /**
     * Delivers a text message to the one client whose Messenger hash matches id; callers use
     * what=6 for progress logs and what=7 for the final "MSG_DONE".
     */
    public void sendLog(int type, int id, String log) {
        // Walks the list backwards, so removing a failed Messenger inside the loop does not shift
        // any index still to be visited.
        for (int replyId = this.clients.size() - 1; replyId >= 0; replyId--) {
            Messenger reply = this.clients.get(replyId);
            if (reply.hashCode() == id) {
                Message message = new Message();
                message.what = type;


                Bundle bundle = new Bundle();
                bundle.putString("msg", log);
                message.setData(bundle);

                try {
                    reply.send(message);
                } catch (RemoteException e) {
                    // A RemoteException means the client's process is gone, so its Messenger is
                    // dropped from the list and later logs to it are skipped.
                    this.clients.remove(reply);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Children are deleted first because File.delete() on a directory only succeeds once it is
     * empty.
     */
    public void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }

        file.delete();
    }

    /**
     * Missing files are skipped and any exception is only printed, so deleteTempFiles can always
     * try every path even when some were never created.
     */
    public void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the directory if needed and returns its path with a single trailing slash; for
     * example "/rec/" is normalised by File to "/rec" and comes back as "/rec/".
     */
    public String ensureDirectory(String dirPath) {
        File folder = new File(dirPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String folderPath = folder.getPath() + "/";
        return folderPath;
    }

    /**
     * Wraps the native mux call with progress logs to the client and returns its code unchanged;
     * callers treat 0 as success. Passing an empty aFile requests a video-only output.
     */
    public int combineToMp4(int id, String vFile, String aFile, String oFile, int fw, int fh, int time) {
        int result;
        hhaa muxCore = new hhaa();
        sendLog(6, id, "start toMp4");
        result = muxCore.laK5foWN(vFile, aFile, oFile, fw, fh, time);
        sendLog(6, id, "end toMp4 result=" + result);
        {
            String log = "combine2mp4 => vFile=" + vFile + " aFile=" + aFile + " oFile=" + oFile + " fw=" + fw + " fh=" + fh + " time=" + time;
            sendLog(6, id, log);
        }
        return result;
    }

    /**
     * Same logging wrapper around the AAC conversion call; the return code goes back unchanged and
     * the stop handling only treats 0, -1 and 1 as codes it can continue with.
     */
    public int convertWavToAac(int id, String wavPath, String aacPath, int sr, int br, int ch, int profile) {
        aacc aacParser = new aacc();

        int result;
        {
            String log = "start toAac";
            sendLog(6, id, log);
        }
        result = aacParser.dgOn7vEA(wavPath, aacPath, sr, br, ch, profile);

        {
            String log = "end toAac result=" + result;
            sendLog(6, id, log);
        }
        {
            // The profile argument is logged under the "adts" label.
            String log = "wav2aac => wav=" + wavPath + "," + "aac=" + aacPath + "," + "sr=" + sr + "," + "br=" + br + "," + "ch=" + ch + "," + "adts=" + profile;
            sendLog(6, id, log);
        }
        return result;
    }
    /**
     * Routes the client's latest chunk to one of three sinks, chosen in this order: the shared
     * encoder if it exists, the already-open raw file, or else a new raw file opened now.
     */
    public void writeClientData(int msgId) {
        ClientState state = this.hashMap.get(msgId);
        if (state == null) {
            return;
        }

        byte[] data = state.data;

        // writing to mp4
        if (mp4Encoder != null) {
            if (state.type == RecordType.H265) {
                mp4Encoder.writeVideoFrame(data);
            } else if (state.type == RecordType.PCM) {
                mp4Encoder.writeAudioFrame(data);
            }
        } else if (state.mBos != null) {
            try {
                if (data != null) {
                    state.mBos.write(data, 0, data.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // First chunk for this client: the folder is created and the file opened at
                // folderPath plus fileName, which already carries the type extension.
                // FileOutputStream truncates any existing file of that name.
                String wholePath = ensureDirectory(state.folderPath) + state.fileName;
                // The stream is kept in the state even if data is null, so the next chunk takes
                // the append branch.
                state.mBos = new BufferedOutputStream(new FileOutputStream(wholePath));
                if (data == null) {
                    return;
                }

                state.mBos.write(data, 0, data.length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clients receive the same what=7 "MSG_DONE" for failure as for success; only the toast text
     * tells them apart.
     */
    public void notifyConvertFailed(int id) {
        {
            String log = "MSG_DONE";
            sendLog(7, id, log);
        }
        deleteTempFiles();
        String message = getString(R.string.message_recording_convert_failed);
        showMessage(message);
    }

    /**
     * Removes every intermediate file of the last stop request; mp4Path is never in this list, so
     * the finished MP4 is kept.
     */
    public void deleteTempFiles() {
        deleteFile(rawAudioPath);
        deleteFile(rawVideoPath);
        deleteFile(wavAudioPath);
        deleteFile(aacAudioPath);
        deleteFile(videoPath);
    }

    /**
     * Runs on the main looper because a Toast needs a looper thread. mp4Path is read when the task
     * runs, not when it is posted, so a later change to the field is what gets scanned.
     */
    public void showMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Asks the media scanner to index the output file so it shows up in gallery apps.
                RecordService.this.getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(RecordService.this.mp4Path))));
                Toast.makeText(RecordService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Codes handled: 1 registers a client, 2 unregisters it, 3 and 10 carry data, 5 stops
            // and converts, 4 is ignored.
            int code = message.what;
            switch (code) {
                case 1:
                    // Registration stores the reply Messenger, so every other message from this
                    // client must carry the same replyTo for its state to be found.
                    RecordService.this.clients.add(message.replyTo);
                    int id = message.replyTo.hashCode();
                    ClientState state = new ClientState(id);

                    RecordService.this.hashMap.put(id, state);
                    {
                        String log = "MSG_ADD_CLIENT id=" + message.replyTo.hashCode();
                        sendLog(6, message.replyTo.hashCode(), log);
                    }
                    Bundle bundle = message.getData();
                    int recType = bundle.getInt("type");
                    // Type 3 is the PCM audio code and type 2 the H265 code in
                    // getRecordTypeFromMessageId, so one client of each kind completes the encoder
                    // setup.
                    if (recType == 3) {
                        mAudioSampleRate = bundle.getInt("record_sr");
                        mAudioChannels = bundle.getInt("record_ch");
                        mAudioBitRate = bundle.getInt("record_br");
                        hasAudioSetup = true;
                    }
                    if (recType == 2) {
                        mVideoWidth = bundle.getInt("record_fw");
                        mVideoHeight = bundle.getInt("record_fh");
                        String fileName = bundle.getString("filename");
                        String pathRec = bundle.getString("pathrec");
                        // Example: pathrec "/rec" and filename "clip" give "/rec/clip.mp4". A
                        // type-5 stop later rebuilds mp4Path from the client's own folder and
                        // name.
                        mp4Path = pathRec + "/" + fileName + ".mp4";
                        hasVideoSetup = true;


                    }
                    // Evaluated on every registration, so once both flags are set, each further
                    // add-client message before a stop creates a new encoder and replaces the
                    // field.
                    if (hasVideoSetup && hasAudioSetup) {
                        mp4Encoder = new Mp4Encoder(mVideoWidth, mVideoHeight, mAudioChannels, mAudioSampleRate, mAudioBitRate, mp4Path, "H265");

                        // we assume one writer for mp4 encoder
                    }
                    return;
                case 2:
                    RecordService.this.clients.remove(message.replyTo);
                    {
                        int msgId = message.replyTo.hashCode();
                        // After removal, any later data message from this Messenger finds no
                        // state; the null dereference that follows is caught and printed by the
                        // data cases.
                        ClientState removedState = RecordService.this.hashMap.remove(msgId);
                        // A client that leaves without a stop message still has its file open.
                        if (removedState != null && removedState.mBos != null) {
                            try {
                                removedState.mBos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String log = "MSG_REMOVE_CLIENT id=" + message.replyTo.hashCode();
                        sendLog(6, message.replyTo.hashCode(), log);

                        // here we want to delete dir
                        ClientState clientState = RecordService.this.hashMap.get(msgId);
                        if (clientState != null) {
                            RecordType type = clientState.type;
                            if (type == RecordType.H264) {
                            } else if (type == RecordType.MJPEG) {
                                clientState.subFolder = RecordService.this.ensureDirectory(clientState.folderPath) + clientState.fileName + "/";
                                File file = new File(clientState.subFolder);
                                if (!file.exists()) {
                                    file.mkdir();
                                }
                                if (clientState.subFolder != null) {
                                    File rootDir = new File(clientState.subFolder);
                                    RecordService.this.deleteRecursively(rootDir);
                                }
                            }
                        }
                    }

                    return;
                case 3:
                    // The catch below also absorbs the NullPointerException thrown when the sender
                    // never registered, so the chunk is simply lost.
                    try {
                        Bundle bundle2 = message.getData();
                        if (bundle2 != null) {
                            byte[] data = bundle2.getByteArray("recordData");
                            String fileName = bundle2.getString("filename");
                            String pathRec = bundle2.getString("pathrec");
                            int recType1 = bundle2.getInt("type");
                            int msgId3 = message.replyTo.hashCode();
                            ClientState clientState2 = RecordService.this.hashMap.get(msgId3);
                            // Type, name, folder and path are reset on every chunk, so the values
                            // from the latest message are the ones used when the file is first
                            // opened.
                            clientState2.type = getRecordTypeFromMessageId(recType1);
                            clientState2.fileName = fileName;
                            String suffix = getExtension(RecordService.this, recType1);
                            clientState2.fileName = clientState2.fileName + suffix;
                            clientState2.data = data;
                            clientState2.folderPath = pathRec;

                            // Example: pathrec "/rec", filename "clip", type 1 give
                            // "/rec/clip.h264"; the stop handling later uses this as the raw video
                            // input.
                            String fullPath = RecordService.this.ensureDirectory(pathRec) + fileName + suffix;
                            clientState2.fullPath = fullPath;

                            writeClientData(msgId3);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // Stop request: fixes the temporary paths under the client's folder, then finishes
                // either the raw H264 path (type 1) or the encoder path (type 2).
                case 5:
                    Bundle bundle3 = message.getData();
                    if (bundle3 != null) {
                        int id3 = message.replyTo.hashCode();
                        int recType2 = bundle3.getInt("type");
                        String fileName2 = bundle3.getString("filename");
                        String path2 = bundle3.getString("pathrec");
                        // Assumes the client registered; an unknown sender throws here, and this
                        // case has no catch of its own.
                        ClientState clientState3 = RecordService.this.hashMap.get(id3);
                        // This name carries no extension, unlike the one set by data messages, so
                        // the final name is folder plus "/clip.mp4", not "/clip.h264.mp4".
                        clientState3.fileName = fileName2;
                        clientState3.folderPath = path2;

                        mFW = bundle3.getInt("record_fw");
                        mFH = bundle3.getInt("record_fh");
                        // Fixed temporary names inside the recording folder; deleteTempFiles
                        // removes exactly these files plus rawVideoPath.
                        rawAudioPath = clientState3.folderPath + "/audio.raw";
                        wavAudioPath = clientState3.folderPath + "/audio.wav";
                        aacAudioPath = clientState3.folderPath + "/audio.aac";
                        videoPath = clientState3.folderPath + "/video.mp4";

                        // Taken from the path recorded by the last data message; if no chunk
                        // arrived, this is null.
                        rawVideoPath = clientState3.fullPath;

                        mp4Path = clientState3.folderPath + "/" + clientState3.fileName + ".mp4";

                        if (recType2 == 1) {
                            clientState3.type = RecordType.H264;
                            // The conversion runs only if the raw file was actually opened by at
                            // least one chunk; otherwise nothing is reported back for type 1.
                            if (clientState3.mBos != null) {
                                try {
                                    String log = "MSG_STOP_RECORD id=" + id3;
                                    sendLog(6, id3, log);
                                    // The file must be flushed and closed before the converters
                                    // read it, or buffered bytes would be missing from the input.
                                    clientState3.mBos.flush();
                                    clientState3.mBos.close();
                                    int result = -1;
                                    // Recording length and audio parameters come from the stored
                                    // "REC" settings, not from the message.
                                    SettingsReader settingsReader = new SettingsReader(RecordService.this.getApplicationContext());

                                    mTime = Integer.valueOf(settingsReader.getValue("REC", "TIME"));
                                    mSR = Integer.valueOf(settingsReader.getValue("REC", "SR"));
                                    mBR = Integer.valueOf(settingsReader.getValue("REC", "BR"));
                                    mCH = Integer.valueOf(settingsReader.getValue("REC", "CH"));

                                    {
                                        log = "mTime=" + mTime + " mSR=" + mSR + " mBR=" + mBR + " mCH=" + mCH;
                                        sendLog(6, id3, log);
                                    }

                                    File audioRawFile = new File(rawAudioPath);
                                    {
                                        log = "audio len=" + audioRawFile.length();
                                        sendLog(6, id3, log);
                                    }
                                    // Audio is converted only if the raw file holds at least 50
                                    // bytes and the time setting is non-zero. Otherwise result
                                    // stays -1, which later selects a video-only mux.
                                    if (audioRawFile.length() >= 50 && mTime != 0) {
                                        // Below API 24 the native converter returns a code
                                        // directly. From API 24 the Java converter runs, and
                                        // result becomes 1 only when the AAC file and a video-only
                                        // MP4 both exist and that mux returned 0.
                                        if (Build.VERSION.SDK_INT < 24) {
                                            result = convertWavToAac(id3, rawAudioPath, aacAudioPath, (int) mSR, (int) mBR, mCH, 1);
                                        } else {

                                            RawToAacConverter rawToAacConverter = new RawToAacConverter((int) mSR, (int) mBR, mCH);

                                            rawToAacConverter.convert(new File(rawAudioPath), aacAudioPath);
                                            File file = new File(aacAudioPath);

                                            int combineResult;
                                            // The video-only MP4 produced here is the video input
                                            // that the later MediaMuxer step reads its track from.
                                            combineResult = combineToMp4(id3, rawVideoPath, "", videoPath, mFW, mFH, mTime);
                                            File file1 = new File(videoPath);
                                            if ((file.exists() == true) && (file1.exists() == true) && combineResult == 0) {
                                                result = 1;
                                            } else {
                                                result = -1;
                                            }

                                        }

                                    }
                                    // Only these three codes lead to the delayed mux step; any
                                    // other code from the converter is reported as a failure at
                                    // once.
                                    if (result == 0 || result == -1 || result == 1) {
                                        final int convertResult = result;
                                        // The final mux runs 100 ms later on the main looper,
                                        // after this handleMessage call has returned.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                int finalResult = -1;
                                                // If the time setting is 0, no branch runs and
                                                // finalResult stays -1, so the recording is reported
                                                // as failed.
                                                if (mTime != 0) {
                                                    // Meaning of the code: 0 has the native tool mux raw
                                                    // video with the AAC file, 1 remuxes the two ready
                                                    // files with MediaMuxer, and -1 makes a video-only
                                                    // MP4 from the raw video.
                                                    if (convertResult == 0) {
                                                        finalResult = combineToMp4(id3, rawVideoPath, aacAudioPath, mp4Path, mFW, mFH, mTime);
                                                    } else if (convertResult != -1) {
                                                        if (convertResult == 1) {
                                                            String videoInput = videoPath;
                                                            String audioInput = aacAudioPath;
                                                            String path = mp4Path;

                                                            // mux the h264 video and the aac audio into the mp4

                                                            try {
                                                                MediaMuxer muxer;
                                                                // The muxer writes to this same path.
                                                                boolean ret = new File(path).createNewFile();
                                                                MediaExtractor mExtractMp4 = new MediaExtractor();

                                                                // Each extractor reads a single-track file, so track
                                                                // 0 is the only track in both.
                                                                mExtractMp4.setDataSource(videoInput);
                                                                MediaExtractor mExtractAudio = new MediaExtractor();    //音频提取器
                                                                mExtractAudio.setDataSource(audioInput);

                                                                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                                                                mExtractMp4.selectTrack(0);
                                                                MediaFormat vFormat = mExtractMp4.getTrackFormat(0);

                                                                // A fresh video format is built from the source's
                                                                // mime type, size and codec-specific buffers,
                                                                // copying only those keys into the muxer track.
                                                                MediaFormat newFormat = MediaFormat.createVideoFormat(vFormat.getString(MediaFormat.KEY_MIME), vFormat.getInteger(MediaFormat.KEY_WIDTH), vFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                                                newFormat.setByteBuffer("csd-0", vFormat.getByteBuffer("csd-0"));
                                                                newFormat.setByteBuffer("csd-1", vFormat.getByteBuffer("csd-1"));
                                                                int m264Track = muxer.addTrack(newFormat);

                                                                mExtractAudio.selectTrack(0);      //只获取音频信道(0)
                                                                MediaFormat aFormat = mExtractAudio.getTrackFormat(0);

                                                                // The audio format copies mime, sample rate and
                                                                // channel count, plus bit rate and profile keys only
                                                                // when the source defines them, since reading a
                                                                // missing key throws.
                                                                MediaFormat newAudioFormat = MediaFormat.createAudioFormat(
                                                                        aFormat.getString(MediaFormat.KEY_MIME),
                                                                        aFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                                                        aFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                                                                if (aFormat.containsKey(MediaFormat.KEY_BIT_RATE))
                                                                    newAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, aFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                                                if (aFormat.containsKey(MediaFormat.KEY_PROFILE))
                                                                    newAudioFormat.setInteger(MediaFormat.KEY_PROFILE, aFormat.getInteger(MediaFormat.KEY_PROFILE));
                                                                if (aFormat.containsKey(MediaFormat.KEY_AAC_PROFILE))
                                                                    newAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aFormat.getInteger(MediaFormat.KEY_AAC_PROFILE));
                                                                newAudioFormat.setByteBuffer("csd-0", aFormat.getByteBuffer("csd-0"));

                                                                // Both tracks must be added before start();
                                                                // MediaMuxer rejects addTrack once it has started.
                                                                int mAacTrack = muxer.addTrack(newAudioFormat);

                                                                //Byte Buffer
                                                                ByteBuffer byteBuffer = ByteBuffer.allocate(2 * 1024 * 1024);
                                                                ByteBuffer audioByteBuffer = ByteBuffer.allocate(2 * 1024 * 1024);
                                                                //info of BufferInfo
                                                                MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                                                                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                                                                // Both extractors are rewound to their first sync
                                                                // sample before copying.
                                                                mExtractMp4.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                                                mExtractAudio.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                                                muxer.start();
                                                                boolean audioDone = false, videoDone = false;
                                                                // The video track is copied in full first;
                                                                // readSampleData returns a negative size at end of
                                                                // stream, which ends the loop.
                                                                while (!videoDone) {
                                                                    videoBufferInfo.offset = 0;
                                                                    videoBufferInfo.size = mExtractMp4.readSampleData(byteBuffer, 0);
                                                                    // audioBufferInfo.size is still 0 from construction
                                                                    // here, so this check depends only on the video
                                                                    // read.
                                                                    if (videoBufferInfo.size >= 0 && audioBufferInfo.size >= 0) {
                                                                        // Video samples of 32 bytes or fewer are skipped,
                                                                        // though the extractor still advances past them.
                                                                        if (videoBufferInfo.size > 32) {
                                                                            videoBufferInfo.presentationTimeUs = mExtractMp4.getSampleTime();
                                                                            videoBufferInfo.flags = mExtractMp4.getSampleFlags();
                                                                            muxer.writeSampleData(m264Track, byteBuffer, videoBufferInfo);
                                                                        }
                                                                        mExtractMp4.advance();
                                                                    } else {
                                                                        // Resetting the size to 0 is what lets the audio
                                                                        // loop's shared check pass; left negative, no audio
                                                                        // sample would be written.
                                                                        videoBufferInfo.size = 0;
                                                                        videoDone = true;
                                                                    }
                                                                }
                                                                // Audio samples are copied next, with their own
                                                                // timestamps, until the AAC extractor reports end of
                                                                // stream.
                                                                while (!audioDone) {
                                                                    audioBufferInfo.offset = 0;
                                                                    audioBufferInfo.size = mExtractAudio.readSampleData(audioByteBuffer, audioBufferInfo.offset);
                                                                    if (videoBufferInfo.size >= 0 && audioBufferInfo.size >= 0) {
                                                                        audioBufferInfo.presentationTimeUs = mExtractAudio.getSampleTime();
                                                                        muxer.writeSampleData(mAacTrack, audioByteBuffer, audioBufferInfo);
                                                                        mExtractAudio.advance();
                                                                    } else {
                                                                        audioBufferInfo.size = 0;
                                                                        audioDone = true;
                                                                    }

                                                                }

                                                                // The muxer is stopped before release so the MP4 is
                                                                // finalised; finalResult becomes 0 only when every
                                                                // step above completed without throwing.
                                                                muxer.stop();
                                                                muxer.release();
                                                                mExtractMp4.release();
                                                                mExtractAudio.release();
                                                                finalResult = 0;
                                                            } catch (
                                                                    IOException e) {
                                                                e.printStackTrace();
                                                                finalResult = -1;
                                                            } catch (
                                                                    Exception e) {
                                                                e.printStackTrace();
                                                                finalResult = -1;
                                                            }


                                                        }
                                                    } else
                                                        finalResult = combineToMp4(id3, rawVideoPath, "", mp4Path, mFW, mFH, mTime);
                                                }
                                                // Success and failure both send "MSG_DONE"; success
                                                // also deletes the intermediate files and shows the
                                                // MP4 path in a toast.
                                                if (finalResult == 0) {
                                                    {
                                                        String log = "MSG_DONE";
                                                        sendLog(7, id3, log);
                                                    }
                                                    RecordService.this.deleteTempFiles();
                                                    String message = getString(R.string.message_recording_convert_successful) + " : " + mp4Path;
                                                    RecordService.this.showMessage(message);

                                                } else {
                                                    RecordService.this.notifyConvertFailed(id3);
                                                }
                                            }
                                        }, 100);
                                    } else {
                                        notifyConvertFailed(id3);
                                    }

                                } catch (IOException e2) {
                                    notifyConvertFailed(id3);
                                    e2.printStackTrace();
                                }
                            }
                        } else if (recType2 == 2) {
                            File file2 = new File(RecordService.this.mp4Path);
                            if (!file2.exists() || file2.length() <= 0) {
                                notifyConvertFailed(id3);
                            } else {
                                if (RecordService.this.mp4Encoder != null) {
                                    // finish() is called before the success message, and clearing
                                    // the field sends later chunks back to raw-file writing.
                                    RecordService.this.mp4Encoder.finish();
                                    RecordService.this.mp4Encoder = null;
                                }
                                RecordService.this.deleteTempFiles();
                                String successMessage = getString(R.string.message_recording_convert_successful) + " : " + mp4Path;
                                RecordService.this.showMessage(successMessage);
                            }
                        }
                    }

                    // Clearing both flags means a new encoder needs a fresh pair of audio and
                    // video registrations; this runs for every stop message, including one with no
                    // data bundle.
                    hasVideoSetup = false;
                    hasAudioSetup = false;
                    return;
                case 4:
                    return;
                // Chunk for an encoder recording: only the data is replaced, so the type, name and
                // folder remain those set by an earlier type-3 message.
                case 10:
                    // for mp4
                    try {
                        Bundle bundle4 = message.getData();
                        if (bundle4 != null) {
                            byte[] data = bundle4.getByteArray("recordData");
                            int msgId=message.replyTo.hashCode();
                            RecordService.ClientState clientState4 = RecordService.this.hashMap.get(msgId);
                            // A client that never sent a type-3 chunk has a null type, so with an
                            // encoder active its chunks are dropped by writeClientData.
                            clientState4.data = data;
                            writeClientData(msgId);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    super.handleMessage(message);
                    return;
            }
        }
    }

    /**
     * Maps the integer "type" from messages to a RecordType: 0 MJPEG, 1 H264, 2 H265, 3 PCM, 4
     * ULAW, and any other value falls back to H264.
     */
    RecordType getRecordTypeFromMessageId(int messageid){
        RecordType type=RecordType.H264;
        switch (messageid){
            case 0:
                type=RecordType.MJPEG;
                break;
            case 1:
                type=RecordType.H264;
                break;
            case 2:
                type=RecordType.H265;
                break;
            case 3:
                type=RecordType.PCM;
                break;
            case 4:
                type=RecordType.ULAW;
                break;
                default:
                    type=RecordType.H264;

        }
        return type;
    }

}
