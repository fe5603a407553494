/*
 * Checks a byte buffer for one complete video frame and hands it to the callback. A complete frame
 * is a start code, a 128-byte header, and a payload of the length that header gives. A frame whose
 * parsed size is 1 is withheld instead and arms a 5-second main-thread timer. That timer reports
 * STREAM_FAILED unless a normal frame cancels it first.
 */
package com.drarano.parser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.drarano.nvrstreamer.NVRStreamDefine;
import com.drarano.nvrstreamer.NVRStreamerCallback;

import app.core.parser.ByteUtils;
import app.core.parser.FrameParser;
import app.core.parser.FrameSource;

public class BytesReceiver {

    /*类型*/
    public enum Type {
        AUDIO,VIDEO
    }
    public Type type = null;

    /*视频帧的头*/
    public static final byte[] videoStartCode = {(byte)0x00, (byte)0x00,(byte)0x01,(byte)0xf3};

    /*音频帧的头*/
    public static final byte[] audioStartCode = {(byte)0x00, (byte)0x00,(byte)0x01,(byte)0xf9};

    /*缓存*/
    public byte[] buffer;

    /*临时变量*/
    public byte[] scratchBuffer;

    public FrameParser frameParser;

    /*Streamer变量*/
    public String address;
    public int port;

    /*帧*/
    public FrameSource frameSource;

    /*回调*/
    public NVRStreamerCallback callback;

    /*视频可能卡死，超时后通知Streamer失败*/
    public Handler timeoutHandler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
        //处理Streamer卡死情况的机制
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Message 0 is posted only by processBuffer, and this handler runs on the main looper,
            // so the failure callback fires on the main thread.
            switch (msg.what){
                case 0:
                    callback.didReceiveStateChange(address,port,channel, NVRStreamDefine.NVRSTREAMER_STATE.STREAM_FAILED);
                    break;
            }
            return true;
        }
    });

    public BytesReceiver(String address,int port,int channel, NVRStreamerCallback callback){
        this.address = address;
        this.port = port;
        this.callback = callback;
        this.channel = channel;
        scratchBuffer = new byte[]{};
        buffer = new byte[]{};

        frameParser = new FrameParser();
        frameSource = new FrameSource();
    }

    /**
     * Although declared after the constructor, this initialiser runs before the constructor body,
     * so the constructor's value replaces this 0.
     */
    public int channel = 0;

    public final void processBuffer(){
        // Any result other than 0, including a start code found later in the buffer, drops the
        // whole buffer.
        int result = ByteUtils.indexOf(buffer,0,buffer.length, videoStartCode);
        //缓存不以视频帧头开始时清空
        if(result != 0){
            buffer = new byte[0];
        }

        if(buffer.length > 0x80) {

            long frameLength = ByteUtils.toLong(buffer,0x08,0x0c);//多字节

            int headerLength = 0x80;

            // For example, a length field of 1000 gives 1128. A buffer of exactly 1128 bytes is
            // processed, a shorter one is left to grow, and a longer one is dropped below.
            long totalSize = headerLength + frameLength;

            if(buffer.length == totalSize) {

                //保存帧
                frameSource.data = buffer;
                frameSource.channel = channel;
                if(frameSource.getFrame().getFrameSize() == 1){
                    // Checking for a pending message keeps repeated size-1 frames from pushing the
                    // deadline back.
                    if (timeoutHandler.hasMessages(0) == false) {
                        timeoutHandler.sendEmptyMessageDelayed(0,5000);
                    }
                }else{
                    //取消超时
                    if (timeoutHandler.hasMessages(0)) {
                        timeoutHandler.removeMessages(0);
                    }
                    //清空缓存
                    buffer = new byte[0];

                    callback.didReceiveVideo(address,port,channel, frameSource.getFrame());
                }
            }

            if(buffer.length > totalSize){
                buffer = new byte[0];
            }
        }
    }

}
