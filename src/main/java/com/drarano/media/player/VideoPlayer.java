/*
 * Plays a network video stream with two threads that share a FrameQueue. A queue thread reads
 * bytes from the input stream, lets the chosen StreamParser cut them into frames and puts filled
 * frames on the ready queue. A dequeue thread takes those frames, sends copies to RecordService
 * through a Messenger while recording, and feeds them to the FrameDecoder. frameSemaphore wakes
 * the dequeue thread when frames arrive or playback stops, and the volatile running flag and each
 * task's stopRequested end both loops. Worker threads report stats, errors, first frames and stop
 * results as StreamRsp messages to StreamHandler, which forwards them to the MediaView.
 */
package com.drarano.media.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.TextureView;

import com.drarano.hdecoder.video.VideoDecoder;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.record.RecordService;

import d.u.y;

import media.core.common.util.debug.log.Logger;
import media.core.decode.video.CodecDecoder;
import media.core.decode.video.FrameDecoder;
import media.core.decode.video.MjpegDecoder;
import media.core.stream.nvr.NvrQueueRunnable;
import media.core.stream.packet.HeaderPacket;
import media.core.stream.packet.PayloadPacket;
import media.core.stream.parser.Frame;
import media.core.stream.parser.FrameQueue;
import media.core.stream.parser.ParseState;
import media.core.stream.parser.StreamParser;
import media.core.stream.parser.StreamParser93x;
import media.core.stream.parser.Type161StreamParser;
import media.core.stream.parser.Type1StreamParser;
import media.core.stream.parser.Type2StreamParser;
import media.core.stream.parser.Type3StreamParser;
import media.core.stream.parser.Type4StreamParser;
import media.core.stream.parser.Type5StreamParser;
import media.core.stream.parser.Type6StreamParser;
import media.core.stream.parser.Type8StreamParser;
import media.core.stream.parser.Type9StreamParser;
import media.core.stream.record.RecordCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoPlayer {
    /**
     * When true, DequeueRunnable sends every frame it takes to the record service before decoding
     * it. setRecordingEnabled sets this flag and also binds the service or stops it.
     */
    public boolean recording = false;
    /**
     * Messenger to the bound record service. It is set in onServiceConnected and cleared on
     * disconnect, so sends check sConnection.connected or test it for null.
     */
    public Messenger sMessenger;
    /**
     * A new connection is created on each enable and set to null by unbindRecordService. After
     * that, disabling falls through to the file-deletion branch.
     */
    public RecordServiceConnection sConnection;
    // Member Variable
    public OutputStream outputStream = null;
    /**
     * Source for both parsing paths and for readPacket. The queue thread that is still the current
     * queueTask closes it when its loop ends.
     */
    public InputStream inputStream = null;
    /**
     * Render target passed to decoder.init. When it is null the queue thread skips decoder setup
     * but still parses the stream.
     */
    public TextureView textureView = null;
    /**
     * IncomingHandler casts this to RecordCallback to reach the view's record listener, so it must
     * be one.
     */
    public PlayerCallback callback;

    /**
     * Name and directory sent in every record-service bundle. They are also used to delete
     * leftover files when recording is disabled while no service is bound.
     */
    public String recordFileName = "";
    public String recordPath;
    /**
     * These defaults match the fallbacks QueueRunnable applies for zero sizes. startPlayback
     * overwrites both first, even when init has not run.
     */
    public int videoWidth = 320;
    public int videoHeight = 480;
    /**
     * Consecutive failed reads or empty parses allowed before the queue thread posts an error and
     * stops. With retryDelay at 1000 ms, the defaults mean about 30 seconds of retry sleeps.
     */
    public int lostLimit = 30;
    public int retryDelay = 1000;
    /**
     * Set by init and cleared by stopPlayback. startPlayback does nothing while it is false.
     */
    public boolean initialized = false;
    /**
     * Volatile so both worker threads see the write from stopPlayback. Each loop exits once it is
     * false.
     */
    public volatile boolean running;

    /**
     * Chosen by init from the streamer type. A null result makes init return -1.
     */
    public StreamParser streamParser;

    /**
     * Threads for the current tasks. stopPlayback interrupts both of them.
     */
    public Thread queueThread;
    public Thread dequeueThread;
    /**
     * The current producer task. Older tasks compare themselves to it before closing the stream or
     * releasing the player.
     */
    public QueueRunnable queueTask;
    public DequeueRunnable dequeueTask;
    /**
     * The timeout posted by the latest stopPlayback, kept so the next call can cancel it.
     */
    public StopTimeoutTask stopTimeoutTask;

    /**
     * Selects MjpegDecoder or CodecDecoder in the constructor. It also decides the record type,
     * the file extension and which record message is sent.
     */
    public VideoDecoder.DecoderType decoderType;
    public volatile boolean statsEnabled = true;
    /**
     * Fair semaphore with one initial permit. The dequeue thread acquires only when the ready
     * queue is empty. The queue thread releases after each putReady, and stopPlayback and a failed
     * decoder init also release. Permits can build up past one, so a wakeup does not guarantee a
     * ready frame.
     */
    public Semaphore frameSemaphore = new Semaphore(1, true);

    /**
     * True for streamer types 8 and 9. startPlayback then runs NvrQueueRunnable instead of
     * QueueRunnable.
     */
    public boolean isNvr;
    /**
     * True when the parser is StreamParser93x. The queue thread then skips its own buffering and
     * header parse, and the first frame decoded by each dequeue thread gets flag 128.
     */
    public boolean mIs93x;
    /**
     * Carries parseHeader results between steps: contentLength, dataOffset, and leftover bytes
     * with their count for the next read.
     */
    public ParseState parseState;
    /**
     * Makes release run once per player.
     */
    public boolean released = false;


    /**
     * 1024-byte working buffer for the queue thread. Leftover bytes go to the front and new stream
     * bytes fill the rest.
     */
    public byte[] frameBuffer;
    /**
     * 16384 bytes, the same chunk size readPacket uses when copying payload into a frame.
     */
    public byte[] chunkBuffer;
    /**
     * readPacket replaces this with a new buffer sized by each packet's header value.
     */
    public ByteBuffer packetBuffer;
    /**
     * Pool with a free queue and a ready queue. Frames move from free to ready in the queue thread
     * and back to free through recycle in the dequeue thread.
     */
    public FrameQueue frameQueue;

    /**
     * Reused by readPacket: headerPacket for type-128 packets, payloadPacket for every other
     * packet.
     */
    public HeaderPacket headerPacket;
    public PayloadPacket payloadPacket;

    /**
     * Holds the 4-byte header value first, then the length read at offset 4 of the packet. The
     * range check and payload byte counts use the second value.
     */
    public int packetLength;


    public FrameDecoder decoder;

    /**
     * The 4 bytes readPacket decodes as the little-endian header length.
     */
    public byte[] headerBuffer = new byte[4];
    public Context context;
    /**
     * StreamHandler that turns StreamRsp messages from the worker threads into MediaView events.
     */
    public Handler eventHandler;
    /**
     * Used only to post and cancel StopTimeoutTask.
     */
    public PlayerHandler handler;


    /**
     * Set when RSP_STOP_STREAM_SUCCESS is handled, so a later timeout message is dropped.
     * startPlayback clears it when it replaces a dequeue task.
     */
    public boolean stopAcked = false;
    /**
     * Set right after the bind call and cleared by unbindRecordService. The disable path and
     * unbinding both check it.
     */
    public boolean serviceBound = false;
    /**
     * Set as replyTo on every message to the record service, so its replies reach IncomingHandler.
     */
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());

    /**
     * Maps a decoder ordinal to the record type sent to the service: ordinal 2 gives 1, ordinal 3
     * gives 2, and every other ordinal gives 0. setRecordingEnabled pairs the same ordinals 2 and
     * 3 with the .h264 and .h265 extensions.
     */
    public static int toRecordType(VideoPlayer videoPlayer, int decoderOrdinal) {

        if (decoderOrdinal == 2) {
            return 1;
        }
        return decoderOrdinal == 3 ? 2 : 0;
    }

    // Reads one packet from the input stream; returns a filled frame, or null when the packet carries none.
    public static Frame readPacket(VideoPlayer player) throws IOException, InterruptedException {
        // Each call reuses the player's header, packet, payload and chunk buffers and
        // packetLength, so reads on one player must not overlap.
        int length;
        // A -1 from the header read sets length to -1, which the check below turns into an
        // IOException.
        if (y.K0(player.inputStream, player.headerBuffer) == -1) {
            length = -1;
        } else {
            byte[] header = player.headerBuffer;
            // little-endian length of the packet header
            player.packetLength = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8)
                    + ((header[2] & 0xFF) << 16) + ((header[3] & 0xFF) << 24);
            // Only header values of 28 and 32 are accepted. For example, header bytes 20 00 00 00
            // decode to 32.
            if (player.packetLength != 32 && player.packetLength != 28) {
                throw new IOException("Packet length is bad. (" + player.packetLength + " ) ["
                        + y.d(player.headerBuffer) + "]");
            }
            // The buffer is sized to exactly the header value, so the reads at offsets 4 and 18
            // stay inside it for both accepted sizes.
            player.packetBuffer = ByteBuffer.wrap(new byte[player.packetLength]);
            player.packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
            y.K0(player.inputStream, player.packetBuffer.array());
            ((Buffer) player.packetBuffer).position(4);
            // The int at offset 4 replaces packetLength and becomes the payload length used for
            // the range check and the copy counts below.
            length = player.packetBuffer.getInt();
            player.packetLength = length;
        }
        if (length == -1) {
            throw new IOException("IO Error");
        }
        ((Buffer) player.packetBuffer).position(18);
        // A packet of type 128 is read into headerPacket, and the method returns null.
        short packetType = player.packetBuffer.getShort();
        Frame frame = null;
        if (packetType == 128) {
            y.K0(player.inputStream, player.headerPacket.buffer.array());
        } else {
            // Zeroing first keeps bytes from an earlier packet out of the payload buffer.
            Arrays.fill(player.payloadPacket.buffer.array(), (byte) 0);
            y.K0(player.inputStream, player.payloadPacket.buffer.array());
            // Lengths below 0 or above 262144 (256 KiB) are rejected, but only after the payload
            // buffer has been read.
            if (player.packetLength < 0 || player.packetLength > 262144) {
                throw new IOException("Packet length is bad. (" + player.packetLength + " ) ["
                        + y.d(player.headerBuffer) + "]");
            }
            ((Buffer) player.payloadPacket.buffer).position(2);
            // The short at offset 2 is checked against six values. Packets with any of those
            // values return null without reading further.
            short command = player.payloadPacket.buffer.getShort();
            if (command != 4097 && command != 4109 && command != 16384 && command != 16387
                    && command != 4102 && command != 4103) {
                // Waits at most 5 ns for a free frame, so an empty free queue leads to the skip
                // below instead of blocking the reader.
                frame = player.frameQueue.freeQueue.poll(5L, TimeUnit.NANOSECONDS);
                InputStream in = player.inputStream;
                if (frame != null) {
                    byte[] chunk = player.chunkBuffer;
                    // Twelve bytes are taken off the length before copying. Copies run in
                    // 16384-byte chunks while that much remains, then the remainder. For
                    // packetLength 40012, the 40000 remaining bytes arrive as 16384, 16384 and
                    // 7232 if each call returns the full size. A negative return ends the loop and
                    // leaves a partial frame.
                    int remaining = player.packetLength - 12;
                    while (remaining > 0) {
                        int read;
                        if (remaining / 16384 > 0) {
                            read = y.L0(in, chunk, 0, 16384);
                        } else {
                            read = y.L0(in, chunk, 0, remaining % 16384);
                        }
                        if (read < 0) {
                            break;
                        }
                        remaining -= read;
                        frame.append(chunk, 0, read);
                    }
                    ((Buffer) player.payloadPacket.buffer).position(4);
                    player.payloadPacket.buffer.getInt();
                    return frame;
                }
                // no free frame: skip the payload
                int skip = player.packetLength - 12;
                if (skip > 0) {
                    y.L0(in, new byte[skip], 0, skip);
                }
            }
        }
        return frame;
    }


    /**
     * Receives record-service replies sent to replyMessenger. what 6 is only logged, what 7
     * unbinds the service and tells the view's record listener, and any other code goes to the
     * default handler. A missing msg string is logged as no message.
     */
    public class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                String data = message.getData().getString("msg");
                if (data == null) data = "no message";
                if (message.what != 6) {
                    if (message.what != 7) {
                        super.handleMessage(message);
                    } else {
                        Logger.debug("VideoPlayer", "IncomingHandler", "RecordService.MSG_DONE msg=" + data);
                        // Unbinding happens before the listener call, and the next line's cast
                        // requires callback to be a RecordCallback.
                        unbindRecordService();
                        ((RecordCallback) callback).view.recordListener.onRecordDone();
                    }
                } else {
                    Logger.debug("VideoPlayer", "IncomingHandler", "debugMsg=" + data);
                }
            }
        }
    }

    /**
     * Adds no behaviour of its own. The no-argument Handler constructor ties it to the Looper of
     * the thread that builds the VideoPlayer, and StopTimeoutTask runs there.
     */
    public class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Builds the handlers, parse state, frame pool and decoder, but no streams or threads, so init
     * and then startPlayback must follow. Handler's no-argument constructor needs a Looper on the
     * constructing thread, and both handlers deliver their messages on that thread.
     */
    public VideoPlayer(Context context, VideoDecoder.DecoderType decoderType, ViewTarget viewTarget) {
        this.handler = new PlayerHandler();
        this.stopAcked = false;
        this.decoderType = decoderType;
        this.context = context;
        this.eventHandler = new StreamHandler(viewTarget);

        this.parseState = new ParseState();
        this.frameBuffer = new byte[1024];
        this.frameQueue = new FrameQueue();


        // MJPEG gets its own decoder; every other type goes to CodecDecoder with the type passed
        // on.
        if (VideoDecoder.DecoderType.MJPEG == this.decoderType) {
            this.decoder = new MjpegDecoder();
        } else {
            this.decoder = new CodecDecoder(this.decoderType);
        }

        this.headerPacket = new HeaderPacket();
        this.payloadPacket = new PayloadPacket();
        this.chunkBuffer = new byte[16384];

    }

    /**
     * Callbacks for the binding made in setRecordingEnabled. connected gates every send to
     * sMessenger.
     */
    public class RecordServiceConnection implements ServiceConnection {
        public boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The what-1 message carries the record type, file name, path and frame size. It is
            // sent here because the binder only exists once this callback runs, after bindService
            // has returned.
            VideoPlayer.this.sMessenger = new Messenger(iBinder);
            this.connected = true;
            try {
                Message message = Message.obtain(null, 1);
                message.replyTo = replyMessenger;
                Bundle bundle = new Bundle();
                bundle.putInt("type", toRecordType(VideoPlayer.this, decoderType.ordinal()));
                bundle.putString("filename", recordFileName);
                bundle.putString("pathrec", recordPath);
                bundle.putInt("record_fw", videoWidth);
                bundle.putInt("record_fh", videoHeight);
                message.setData(bundle);
                if (this.connected) {
                    sMessenger.send(message);
                }
            } catch (RemoteException e) {
                Logger.error("VideoPlayer", "onServiceConnected", e.getMessage());
            }
            Logger.info("VideoPlayer", "onServiceConnected", "Play service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, connected is false, so frames and the disable message are no
            // longer sent.
            VideoPlayer.this.sMessenger = null;
            this.connected = false;
            Logger.info("VideoPlayer", "onServiceDisconnected", "Play service disconnected");
        }
    }

    /**
     * Has three outcomes. Enabling binds RecordService. Disabling while bound sends what 5 with
     * the same settings as the connect message. Disabling while unbound deletes this recording's
     * video file plus audio.wav and audio.txt in recordPath. Disabling never unbinds here:
     * unbindRecordService runs on a what-7 reply or in release.
     */
    public void setRecordingEnabled(boolean enabled) {

        this.recording = enabled;
        if (this.recording) {
            try {
                this.sConnection = new RecordServiceConnection();
                // Binding and unbindRecordService both use the application context, since
                // unbinding must use the same context that bound.
                context.getApplicationContext().bindService(new Intent(context.getApplicationContext(), RecordService.class), sConnection, Context.BIND_AUTO_CREATE);
                // serviceBound becomes true as soon as the bind call returns, before the
                // connection exists, which is why senders also check sConnection.connected.
                this.serviceBound = true;
                Logger.info("VideoPlayer", "doBindService", "Binding");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.sConnection != null && this.serviceBound) {
            Message message = new Message();
            message.replyTo = replyMessenger;
            message.what = 5;
            Bundle bundle = new Bundle();
            bundle.putInt("type", toRecordType(VideoPlayer.this, decoderType.ordinal()));
            bundle.putString("filename", recordFileName);
            bundle.putString("pathrec", recordPath);
            bundle.putInt("record_fw", videoWidth);
            bundle.putInt("record_fh", videoHeight);
            message.setData(bundle);

            try {
                if (this.sConnection.connected) {
                    this.sMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.error("VideoPlayer", "doDequeueThread", e.getMessage());
            }
        } else {
            try {
                String extension;
                if (this.recordPath != null) {
                    // Ordinal 2 gives .h264, ordinal 3 gives .h265, and all others give .mjpeg.
                    // For example, recordFileName clip with ordinal 3 deletes
                    // recordPath/clip.h265.
                    if (this.decoderType.ordinal() == 2) {
                        extension = ".h264";
                    } else {
                        extension = this.decoderType.ordinal() == 3 ? ".h265" : ".mjpeg";
                    }
                    File file = new File(this.recordPath + "/" + this.recordFileName + extension);
                    if (file.exists()) {
                        file.delete();
                    }
                    File audioFile = new File(this.recordPath + "/audio.wav");
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    File audioInfoFile = new File(this.recordPath + "/audio.txt");
                    if (audioInfoFile.exists()) {
                        audioInfoFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startPlayback(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (!this.initialized) {
            return;
        }
        // NVR streams run NvrQueueRunnable and stop the old queue thread by interrupt. queueTask
        // is not changed on this path.
        if (this.isNvr) {
            Thread thread = this.queueThread;
            if (thread != null && !thread.isInterrupted()) {
                this.queueThread.interrupt();
            }
            // running must be true before the threads start, because both loops exit at once while
            // it is false.
            running = true;

            this.queueThread = new Thread(new NvrQueueRunnable(this, width, height, new byte[]{-1, -1, -1, -1}));
            this.queueThread.start();
        } else {
            QueueRunnable queueRunnable = this.queueTask;
            // The old task is flagged, not interrupted, and queueTask is then replaced. Its
            // queueTask == this checks therefore fail, so it ends without closing the stream or
            // releasing the player.
            if (queueRunnable != null && !queueRunnable.stopRequested) {
                this.queueTask.stopRequested = true;
            }
            running = true;

            QueueRunnable newQueueRunnable = new QueueRunnable(width, height);
            this.queueTask = newQueueRunnable;
            this.queueThread = new Thread(newQueueRunnable);
            this.queueThread.start();
        }
        // The old dequeue thread is asked to stop and stopAcked is cleared. That thread still
        // posts RSP_STOP_STREAM_SUCCESS when it leaves its loop.
        DequeueRunnable dequeueRunnable = this.dequeueTask;
        if (dequeueRunnable != null) {
            this.stopAcked = false;
            dequeueRunnable.stopRequested = true;
        }
        DequeueRunnable newDequeueRunnable = new DequeueRunnable();
        this.dequeueTask = newDequeueRunnable;
        this.dequeueThread = new Thread(newDequeueRunnable);
        this.dequeueThread.start();
    }

    /**
     * Posted by stopPlayback with its timeout. When it runs it posts RSP_STOP_STREAM_TIMEOUT,
     * which StreamHandler reports only if no stop success has been handled.
     */
    public class StopTimeoutTask implements Runnable {

        @Override
        public void run() {
            Handler handler = VideoPlayer.this.eventHandler;
            if (handler != null) {
                handler.obtainMessage(StreamRsp.RSP_STOP_STREAM_TIMEOUT.ordinal(), null).sendToTarget();
            }
        }
    }

    /**
     * Consumer side of the frame pool. It waits for ready frames, forwards copies to the record
     * service while recording, decodes them and returns them to the free queue.
     */
    public class DequeueRunnable implements Runnable {
        public boolean stopRequested = false;

        @Override
        public void run() {
            int size;
            int flags;
            Logger.trace("VideoPlayer", "doDequeueThread", "Enter doDequeueThread");
            try {
                // During this one-second pause the queue thread can already fill the ready queue.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.error("VideoPlayer", "doDequeueThread", "Thread.sleep exception");
            }
            // warmingUp holds decoding back until three frames are ready, and readyCount triggers
            // a single RSP_FRAME_READY. firstPacket marks the first 93x frame, and fileCount
            // numbers the what-4 record messages.
            boolean warmingUp = true;
            int readyCount = 0;
            int firstPacket = 1;
            int fileCount = 0;

            // In effect the loop runs while running is true and stopRequested is false.
            while ((!stopRequested || !dequeueThread.isInterrupted()) && running && !stopRequested) {
                try {
                    ArrayBlockingQueue<Frame> readyQueue = frameQueue.readyQueue;
                    if (readyQueue == null) {
                        size = 0;
                    } else {
                        size = readyQueue.size();
                    }
                    // Blocks only when nothing is ready. A permit from putReady, stopPlayback or a
                    // failed decoder init wakes it.
                    if (size < 1) {
                        frameSemaphore.acquire();
                    }
                    if (warmingUp) {
                        // start decoding only once a few frames are buffered
                        if (size >= 3) {
                            // The switch takes no frame; decoding starts on the next pass. For
                            // example, passes that see sizes 0, 1 and 2 keep warming up, and the
                            // pass that sees 3 ends it.
                            warmingUp = false;
                        }
                    } else {
                        // A null frame restarts the loop.
                        Frame frame = frameQueue.takeReady();
                        if (frame == null) continue;
                        if (frame.getLength() > 0) {
                            try {
                                if (decoder != null) {
                                    // The record message gets a copy of just the first getLength
                                    // bytes of the frame.
                                    byte[] recordData = new byte[frame.getLength()];
                                    System.arraycopy(frame.getData(), 0, recordData, 0, frame.getLength());

                                    if (recording) {
                                        Message message = new Message();
                                        message.replyTo = replyMessenger;
                                        int type = toRecordType(VideoPlayer.this, decoderType.ordinal());
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("type", type);
                                        bundle.putByteArray("recordData", recordData);
                                        // H264 and H265 frames are sent as what 3 with file name
                                        // and path. Other types are sent as what 4 with a rising
                                        // file_count and no path.
                                        if (decoderType == VideoDecoder.DecoderType.H264 || decoderType == VideoDecoder.DecoderType.H265) {
                                            message.what = 3;
                                            bundle.putString("filename", recordFileName);
                                            bundle.putString("pathrec", recordPath);
                                        } else {
                                            message.what = 4;
                                            // fileCount starts at 0 for each dequeue thread and
                                            // rises once per frame sent.
                                            bundle.putInt("file_count", fileCount);
                                            bundle.putString("filename", recordFileName);
                                            fileCount += 1;
                                        }
                                        message.setData(bundle);
                                        if (sConnection.connected) {
                                            sMessenger.send(message);
                                        }
                                    }
                                    // Checked again so that frames taken after a stop are recycled
                                    // without being decoded.
                                    if (running && !stopRequested) {
                                        // Only the first 93x frame handled by this thread is
                                        // decoded with flag 128. Later frames and all other
                                        // streams use 0.
                                        if (mIs93x && (firstPacket != 0)) {
                                            flags = 128;
                                            firstPacket = 0;
                                            Logger.debug("VideoPlayer", "DequeqRunnable", "93x's first packet=" + Arrays.toString(frame.getData()));
                                        } else flags = 0;

                                        decoder.decode(frame.getData(), flags, frame.getLength());
                                    }
                                    // readyCount goes 1, 2, 3 and stops at 4, so RSP_FRAME_READY
                                    // is posted once per dequeue thread, on the third frame
                                    // handled.
                                    if (readyCount < 4) {
                                        readyCount++;
                                        if (readyCount == 3) {
                                            eventHandler.obtainMessage(StreamRsp.RSP_FRAME_READY.ordinal(), "").sendToTarget();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while recording or decoding is printed, and the frame
                                // is still recycled below.
                                e.printStackTrace();
                            }
                            frameQueue.recycle(frame);
                        } else {
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting is logged, and the loop conditions decide whether
                    // to go on.
                    e.printStackTrace();
                    Logger.trace("VideoPlayer", "doDequeueThread", "Interrupted");
                }
            }

            // Returns every still-ready frame to the free queue for later use. Draining ends when
            // takeReady gives null.
            FrameQueue queue = frameQueue;
            while (true) {
                Frame frame = null;
                try {
                    frame = queue.takeReady();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (frame == null) {
                    break;
                }
                queue.recycle(frame);
            }

            Logger.trace("VideoPlayer", "doDequeueThread", "Leave doDequeueThread");
            // RSP_STOP_STREAM_SUCCESS is posted on every exit from the loop, including stops
            // requested by startPlayback.
            Handler handler = eventHandler;
            if (handler != null) {
                handler.obtainMessage(StreamRsp.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
            }
        }
    }

    /**
     * Producer side of the frame pool. It sets up the decoder, parses the stream into frames taken
     * from the free queue, puts them on the ready queue and posts fps and bitrate stats. On exit
     * it closes the stream and releases the player only while it is still the current queueTask.
     */
    public class QueueRunnable implements Runnable {
        public boolean stopRequested = false;
        public int width = 0;
        public int height = 0;

        public QueueRunnable(int newWidth, int newHeight) {
            this.width = newWidth;
            this.height = newHeight;

        }

        @Override
        public void run() {

            int retryCount;

            int byteCount;

            int lostFrameCount;


            long lastFpsLogTime = System.currentTimeMillis();
            DecimalFormat decimalFormat = new DecimalFormat("0.0");

            try {
                // Decoder setup is skipped when there is no surface or the decoder has been
                // released; parsing still runs.
                if (textureView != null && decoder != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.error("VideoPlayer", "QueueRunnable", "Thread.sleep exception");
                    }

                    Logger.debug("VideoPlayer", "QueueRunnable", "resW=" + this.width);
                    Logger.debug("VideoPlayer", "QueueRunnable", "resH=" + this.height);
                    // Zero sizes fall back to 320 by 480, the same as the field defaults.
                    if (this.width == 0) {
                        Logger.debug("VideoPlayer", "QueueRunnable", "resW=0");
                        this.width = 320;
                    }
                    if (this.height == 0) {
                        Logger.debug("VideoPlayer", "QueueRunnable", "resH=0");
                        this.height = 480;
                    }
                    int initDecoder = decoder.init(textureView, this.width, this.height);
                    // On a negative result the semaphore is released so a waiting dequeue thread
                    // wakes, playback stops and an error is posted. The finally block still runs
                    // after the return. Because stopPlayback cleared running, it only calls
                    // release.
                    if (initDecoder < 0) {
                        frameSemaphore.release();
                        VideoPlayer.this.stopPlayback(20000);
                        String message = "Init decoder fail code=" + initDecoder;
                        Logger.error("VideoPlayer", "doQueueThread", message);
                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        return;
                    }
                }
                // retryCount counts consecutive failed reads and lostFrameCount counts consecutive
                // empty parses. Each resets on success, and each ends the loop when it reaches
                // lostLimit.
                retryCount = 0;
                byteCount = 0;
                lostFrameCount = 0;
                int bytesRead = 0;
                int validFrameCount = 0;

                while ((!stopRequested || !queueThread.isInterrupted()) && running && !stopRequested) {
                    Frame readFrame = null;
                    try {
                        if (!mIs93x) {
                            // move bytes left over from the last parse to the front of the buffer
                            if (parseState.leftoverLength > 0) {
                                System.arraycopy(parseState.leftover, 0, frameBuffer, 0, parseState.leftoverLength);
                            } else {
                                parseState.leftoverLength = 0;
                            }
                            // Reads into the space after the leftover bytes. For example, with 200
                            // leftover bytes it asks for up to 824 more, and a return of 600 makes
                            // bytesRead 800 bytes at the front of the buffer.
                            bytesRead = y.L0(inputStream, frameBuffer, parseState.leftoverLength, frameBuffer.length - parseState.leftoverLength);
                            bytesRead += parseState.leftoverLength;

                            // Only a total of -1 counts as a failed read. The thread then sleeps
                            // retryDelay and retries, up to lostLimit failures in a row.
                            if (bytesRead == -1) {
                                retryCount++;
                                if (retryCount >= VideoPlayer.this.lostLimit) {
                                    Logger.error("VideoPlayer", "doQueueThread", "Out of lost limit");
                                    eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
                                    break;
                                }
                                try {
                                    Thread.sleep(retryDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Logger.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: Utils.readDataToVideoBuffer");
                                }
                                Logger.error("VideoPlayer", "doQueueThread", "call sleep");
                                continue;
                            }
                            retryCount = 0;
                            // parseHeader fills parseState with contentLength and dataOffset for
                            // the frame found in the buffer.
                            streamParser.parseHeader(parseState, frameBuffer, this.width, this.height);
                        }

                        // For non-93x streams, a contentLength of 0 or less means no frame was
                        // found, so the thread waits retryDelay and reads again. 93x streams skip
                        // this check.
                        if (parseState.contentLength <= 0 && !mIs93x) {
                            lostFrameCount++;
                            if (lostFrameCount >= VideoPlayer.this.lostLimit) {
                                Logger.error("VideoPlayer", "doQueueThread", "Out of lost limit");
                                eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
                                break;
                            }
                            try {
                                Thread.sleep(retryDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Logger.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: lostFrameCount");
                            }
                            Logger.error("VideoPlayer", "doQueueThread", "call sleep");
                        } else {
                            lostFrameCount = 0;
                            try {
                                // An exception while taking a free frame is handled the same as
                                // having none.
                                readFrame = frameQueue.takeFree();
                            } catch (Exception e) {
                                e.printStackTrace();
                                readFrame = null;
                            }
                            if (readFrame == null) {
                                // no free frame: drop this frame from the stream
                                streamParser.skipFrame(frameBuffer, bytesRead, parseState.dataOffset, parseState.contentLength, inputStream);
                                continue;
                            }
                            if (!mIs93x) {
                                // readFrame fills readFrame from the buffered bytes and the
                                // stream, and its return replaces bytesRead.
                                bytesRead = streamParser.readFrame(readFrame, frameBuffer, bytesRead, parseState.dataOffset, parseState.contentLength, inputStream);
                            } else {
                                try {
                                    // 93x parsing reads straight from the stream with no buffer.
                                    // Any exception ends the loop, reported as a stop success if a
                                    // stop was requested and as an error otherwise.
                                    bytesRead = streamParser.readFrame(readFrame, null, 0, 0, 0, inputStream);
                                } catch (Exception e) {
                                    Logger.error("VideoPlayer", "doQueueThread", "mStreamParser.readFrame error");
                                    if (stopRequested) {
                                        eventHandler.obtainMessage(StreamRsp.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
                                    } else {
                                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), "mStreamParser.readFrame error").sendToTarget();
                                    }
                                    break;
                                }
                                // A negative result is retried after retryDelay, up to lostLimit
                                // times in a row.
                                if (bytesRead < 0) {
                                    retryCount++;
                                    if (retryCount < VideoPlayer.this.lostLimit) {
                                        try {
                                            Thread.sleep(retryDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            Logger.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: mStreamParser.readFrame");
                                        }
                                        Logger.error("VideoPlayer", "doQueueThread", "call sleep");
                                        continue;
                                    } else {
                                        Logger.error("VideoPlayer", "doQueueThread", "Out of lost limit");
                                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
                                        break;
                                    }
                                } else retryCount = 0;
                            }
                            // For 93x streams only frames over 1024 bytes count toward fps, but
                            // every frame's bytes count toward bitrate.
                            if (mIs93x) {
                                if (readFrame.getLength() > 1024) {
                                    validFrameCount++;
                                }
                            } else validFrameCount++;
                            byteCount += readFrame.getLength();
                            if (statsEnabled) {
                                long timeMillis = System.currentTimeMillis();
                                // Stats are posted once more than 1000 ms have passed. For
                                // example, 25 counted frames and 200000 bytes over 1250 ms give
                                // fps 25000/1250 = 20.0. The same data give bitrate
                                // 200000*1000/1250/1024*8 = 1250.0 kilobits per second, with 1024
                                // bytes per kilobyte. Both values are formatted to one decimal and
                                // the counters restart.
                                if ((timeMillis - lastFpsLogTime) > 1000) {
                                    double fps = (validFrameCount * 1000.0d) / (timeMillis - lastFpsLogTime);
                                    String formattedFps = decimalFormat.format(fps);
                                    String formattedBitrate = decimalFormat.format((((byteCount * 1000.0d) / (timeMillis - lastFpsLogTime)) / 1024.0d) * 8.0d);
                                    VideoPlayer.FrameStats statsFrame = new VideoPlayer.FrameStats();
                                    statsFrame.fps = formattedFps;
                                    statsFrame.bitrate = formattedBitrate;
                                    eventHandler.obtainMessage(StreamRsp.RSP_INFO.ordinal(), statsFrame).sendToTarget();
                                    validFrameCount = 0;
                                    byteCount = 0;
                                    lastFpsLogTime = timeMillis;
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // SocketTimeoutException extends InterruptedIOException, so its clause
                        // must come first. Timeouts and socket errors end the loop with an error.
                        String message = e.getMessage();
                        Logger.error("VideoPlayer", "doQueueThread", message);
                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        break;
                    } catch (SocketException e) {
                        String message = e.getMessage();
                        Logger.error("VideoPlayer", "doQueueThread", message);
                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        break;
                    } catch (InterruptedIOException e) {
                        // Other interrupted I/O does not break. The loop conditions decide what
                        // happens next, and the message posted depends on whether a stop was
                        // requested.
                        String message = e.getMessage();
                        Logger.error("VideoPlayer", "doQueueThread", message);
                        if (stopRequested) {
                            eventHandler.obtainMessage(StreamRsp.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
                        } else {
                            eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        }
                    } catch (IOException e) {
                        String message = e.getMessage();
                        Logger.error("VideoPlayer", "doQueueThread", message);
                        eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        e.printStackTrace();
                        break;
                    }
                    // Only frames with content reach the ready queue, and each put is paired with
                    // one semaphore release for the dequeue thread.
                    if (readFrame != null && readFrame.getLength() > 0) {
                        try {
                            frameQueue.putReady(readFrame);
                            frameSemaphore.release();
                        } catch (Exception e) {
                            String message = e.getMessage();
                            Logger.error("VideoPlayer", "doQueueThread", message);
                            eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                        }
                    }
                }

                // The stream passed to init is closed by this thread once its loop ends, unless a
                // later startPlayback has handed the stream to a newer queue task.
                try {
                    if (inputStream != null && VideoPlayer.this.queueTask == this) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    String message = e.getMessage();
                    Logger.error("VideoPlayer", "doQueueThread", message);
                    eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
                }
            } catch (Exception e) {
                String message = e.getMessage();
                Logger.error("VideoPlayer", "doQueueThread", message);
                eventHandler.obtainMessage(StreamRsp.RSP_ERROR.ordinal(), message).sendToTarget();
            } finally {
                // Leaving the queue thread tears down the whole player when a decoder still
                // exists and no later startPlayback replaced this task. release guards against
                // running twice.
                if (VideoPlayer.this.decoder != null && VideoPlayer.this.queueTask == this) {
                    Logger.trace("VideoPlayer", "doQueueThread", "Leave Queue Thread");
                    if (VideoPlayer.this.running) {
                        VideoPlayer.this.stopPlayback(20000);
                    }
                    VideoPlayer.this.release();
                }
            }
        }


    }

    /**
     * Runs once per player: it unbinds the record service, stops playback with a 20-second timeout
     * and releases the decoder. With decoder set to null, later queue threads skip decoder init
     * and teardown, and the dequeue thread skips decoding.
     */
    public void release() {
        if (this.released) {
            return;
        }
        unbindRecordService();
        // released is set before stopPlayback, so a queue thread that finishes during the stop and
        // calls release returns at once.
        this.released = true;
        stopPlayback(20000);
        FrameDecoder frameDecoder = this.decoder;
        if (frameDecoder != null) {
            frameDecoder.release();
            this.decoder = null;
        }
    }

    /**
     * Signals both worker threads to stop and arms a timeout. It returns after about 50 ms without
     * waiting for the threads to end. The outcome arrives later as RSP_STOP_STREAM_SUCCESS or,
     * after timeoutMillis, RSP_STOP_STREAM_TIMEOUT.
     */
    public void stopPlayback(int timeoutMillis) {
        running = false;
        // With initialized cleared, startPlayback does nothing until init runs again.
        this.initialized = false;
        PlayerHandler responseHandler = this.handler;
        if (responseHandler != null && this.stopTimeoutTask != null) {
            // Cancelling the earlier timeout leaves only the one posted below pending.
            responseHandler.removeCallbacks(this.stopTimeoutTask);
        }
        // The extra permit wakes a dequeue thread blocked in acquire so it can see that running is
        // false.
        this.frameSemaphore.release();
        this.stopTimeoutTask = new StopTimeoutTask();
        Logger.debug("VideoPlayer", "stop", "stop timeout set=" + timeoutMillis);
        this.handler.postDelayed(this.stopTimeoutTask, timeoutMillis);
        QueueRunnable queueRunnable = this.queueTask;
        if (queueRunnable != null) {
            queueRunnable.stopRequested = true;
        }
        DequeueRunnable dequeueRunnable = this.dequeueTask;
        if (dequeueRunnable != null) {
            dequeueRunnable.stopRequested = true;
        }
        try {
            // Interrupting after this short sleep wakes threads that are still blocked in sleeps
            // or queue waits.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Thread thread = this.queueThread;
        if (thread != null && !thread.isInterrupted()) {
            this.queueThread.interrupt();
        }
        Thread dequeue = this.dequeueThread;
        if (dequeue != null && !dequeue.isInterrupted()) {
            this.dequeueThread.interrupt();
        }
    }

    /**
     * Sends what 2 when a messenger exists, ignoring a RemoteException, then unbinds and clears
     * the connection. Because it does nothing unless serviceBound is set, a second call returns at
     * once.
     */
    public void unbindRecordService() {
        if (this.serviceBound) {
            if (this.sMessenger != null) {
                try {
                    Message message = Message.obtain(null, 2);
                    message.replyTo = this.replyMessenger;
                    this.sMessenger.send(message);
                } catch (RemoteException e) {
                }
            }
            context.getApplicationContext().unbindService(this.sConnection);
            this.serviceBound = false;
            this.sConnection = null;
            Logger.info("VideoPlayer", "doUnbindService", "Unbinding");
        }
    }

    /**
     * Maps a streamer type to a parser. Types 1 to 10 each have one: 2 and 7 share
     * Type2StreamParser, and 10 gives StreamParser93x. Type 160 reuses Type5StreamParser, 161 has
     * its own parser, and any other value gives null.
     */
    public final StreamParser createStreamParser(int streamerType) {
        switch (streamerType) {
            case 1:
                return new Type1StreamParser();
            case 2:
            case 7:
                return new Type2StreamParser();
            case 3:
                return new Type3StreamParser();
            case 4:
                return new Type4StreamParser();
            case 5:
                return new Type5StreamParser();
            case 6:
                return new Type6StreamParser();
            case 8:
                return new Type8StreamParser();
            case 9:
                return new Type9StreamParser();
            case 10:
                return new StreamParser93x();
            default:
                switch (streamerType) {
                    case 160:
                        return new Type5StreamParser();
                    case 161:
                        return new Type161StreamParser();
                    default:
                        return null;
                }
        }
    }

    /**
     * Must run before startPlayback and again after each stopPlayback. It picks the parser, sets
     * isNvr for types 8 and 9 and mIs93x for type 10's parser, stores the streams and surface, and
     * returns 0. An unknown type or any exception returns -1 and leaves initialized as it was.
     */
    public int init(TextureView videoSurface, InputStream istream, OutputStream ostream, int streamerType) {
        try {
            if (streamerType == 8 || streamerType == 9) {
                this.isNvr = true;
                Logger.info("VideoPlayer", "init", "mIsNVR=true");
            } else {
                this.isNvr = false;
                Logger.info("VideoPlayer", "init", "mIsNVR=false");
            }
            Logger.debug("VideoPlayer", "init", "StreamParserType=" + streamerType);
            this.streamParser = createStreamParser(streamerType);
            // An unknown type returns here before the streams are stored, but isNvr has already
            // been updated.
            if (streamParser == null) {
                return -1;
            }
            if (streamParser instanceof StreamParser93x) {
                this.mIs93x = true;
                Logger.info("VideoPlayer", "init", "mIs93x=true");
            } else {
                this.mIs93x = false;
                Logger.info("VideoPlayer", "init", "mIs93x=false");
            }
            this.outputStream = ostream;
            this.inputStream = istream;
            this.textureView = videoSurface;
            String.format("%s%s", Environment.getExternalStorageDirectory(), "/snapshot.png");
            this.initialized = true;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Declares nothing. IncomingHandler casts the callback to RecordCallback, so the object passed
     * in must be one.
     */
    public interface PlayerCallback {
    }

    /**
     * Declares nothing. StreamHandler casts the target to MediaView for every event.
     */
    public interface ViewTarget {
    }

    /**
     * Runs on the Looper of the thread that built the VideoPlayer and maps each StreamRsp to a
     * MediaView event. INFO copies fps and bitrate into the view's constants. ERROR and TIMEOUT
     * both use code 1892 with a message, while FRAME_READY and STOP_STREAM_SUCCESS send 1895 and
     * 1896 without one. With no view target every message is dropped.
     */
    public class StreamHandler extends Handler {
        public ViewTarget viewTarget;

        public StreamHandler(ViewTarget target) {
            this.viewTarget = target;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (viewTarget == null) {
                return;
            }
            // msg.what is the ordinal the workers posted, so the chain of checks below depends on
            // the declaration order of StreamRsp.
            int i = StreamRsp.values()[msg.what].ordinal();
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            if (i != 4) {
                                return;
                            }
                            // A timeout that arrives after a handled success is dropped.
                            if (stopAcked) {
                                return;
                            }
                            Logger.debug("VideoPlayer", "StreamHandler", "RSP_STOP_STREAM_TIMEOUT");
                            ((MediaView) viewTarget).notifyEvent(1892, "RSP_STOP_STREAM_TIMEOUT");
                            return;
                        }
                        // Marking the stop as acknowledged suppresses the pending timeout report.
                        stopAcked = true;
                        Logger.debug("VideoPlayer", "StreamHandler", "RSP_STOP_STREAM_SUCCESS");
                        ((MediaView) viewTarget).notifyEvent(1896, null);
                        return;
                    }

                    ((MediaView) viewTarget).notifyEvent(1895, null);
                    return;
                }
                String message = (String) msg.obj;
                Logger.debug("VideoPlayer", "StreamHandler", "RSP_ERROR msg=" + message);
                ((MediaView) viewTarget).notifyEvent(1892, message);
                return;
            }
            FrameStats frameStats = (FrameStats) msg.obj;
            String fps = frameStats.fps;
            String bitrate = frameStats.bitrate;

            MediaView player = (MediaView) viewTarget;
            player.constants.fps = fps;
            player.constants.bitrate = bitrate;
            player.notifyEvent(1890, player.constants);
        }
    }

    /**
     * The ordinals are sent as message codes and compared as the numbers 0 to 4 in StreamHandler,
     * so the order must not change.
     */
    public enum StreamRsp {
        RSP_INFO,
        RSP_ERROR,
        RSP_FRAME_READY,
        RSP_STOP_STREAM_SUCCESS,
        RSP_STOP_STREAM_TIMEOUT
    }

    /**
     * The queue thread fills both values already formatted to one decimal. bitrate is in kilobits
     * per second, counting 1024 bytes per kilobyte.
     */
    public static class FrameStats {
        public String bitrate;
        public String fps;
    }
}
