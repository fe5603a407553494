/*
 * Holds one video frame from the recorder: its timestamp, size, channel, playback speed and
 * recording or alarm flags, plus the raw frame bytes. Frames are made either by the full
 * constructor, which turns an integer type code into an NVR_VIDEO_TYPE, or by the nested Builder,
 * which fills a default instance through the setters. NVRStreamerJava reads the channel and the
 * seconds/microseconds pair to track channel-0 timing, then hands the frame to its outer callback.
 */
package com.drarano.nvrstreamer;

public class NVRVideoFrame {
    /**
     * Whole seconds of the frame time. ulTimeUSec holds the microsecond part, and NVRStreamerJava
     * compares the two as a pair.
     */
    public long ulTimeSec; // nvrtime Second
    public long ulTimeUSec; // nvrtime MicroSecond
    public NVRStreamDefine.NVR_VIDEO_TYPE videoFrameType;
    public long width;
    public long height;
    /**
     * NVRStreamerJava records the time only for frames whose channel is 0.
     */
    public long nvrChannel; // nvr channel id
    public long playbackSpeed; // nvr playback speed
    /**
     * Set independently of frameData, so nothing here keeps it equal to frameData.length.
     */
    public long frameSize; // video Frame Size
    public String channelName;
    public String videoTime;
    /**
     * Stored by reference: both the setter and the constructor keep the caller's array, so later
     * writes to that array show up in the frame.
     */
    public byte[] frameData;

    /**
     * These flags default to false, which is what a Builder-made frame reports for any flag it
     * never sets.
     */
    public boolean isScheduleRecording = false;
    public boolean isEventRecording = false;
    public boolean isVideoLoss = false;
    public boolean isIOAlarm = false;
    public boolean isMotionAlarm = false;

    public String getChannelName() {
        return channelName;
    }

    /**
     * Returns the stored array itself, so a caller that changes its contents changes the frame.
     */
    public byte[] getFrameData() {
        return frameData;
    }

    public long getFrameSize() {
        return frameSize;
    }

    public long getHeight() {
        return height;
    }

    /**
     * Returned as a long, and NVRStreamerJava compares it with 0 to decide whether to record the
     * timestamp.
     */
    public long getNvrChannel() {
        return nvrChannel;
    }

    public long getPlaybackSpeed() {
        return playbackSpeed;
    }

    public long getUlTimeSec() {
        return ulTimeSec;
    }

    public long getUlTimeUSec() {
        return ulTimeUSec;
    }

    public NVRStreamDefine.NVR_VIDEO_TYPE getVideoFrameType() {
        return videoFrameType;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public long getWidth() {
        return width;
    }

    public boolean isEventRecording() {
        return isEventRecording;
    }

    public boolean isIOAlarm() {
        return isIOAlarm;
    }

    public boolean isMotionAlarm() {
        return isMotionAlarm;
    }

    public boolean isScheduleRecording() {
        return isScheduleRecording;
    }

    public boolean isVideoLoss() {
        return isVideoLoss;
    }


    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }


    public void setEventRecording(boolean isEventRecording) {
        this.isEventRecording = isEventRecording;
    }


    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }


    public void setFrameSize(long frameSize) {
        this.frameSize = frameSize;
    }


    public void setHeight(long height) {
        this.height = height;
    }


    public void setIOAlarm(boolean isIOAlarm) {
        this.isIOAlarm = isIOAlarm;
    }


    public void setMotionAlarm(boolean isMotionAlarm) {
        this.isMotionAlarm = isMotionAlarm;
    }


    public void setNvrChannel(long nvrChannel) {
        this.nvrChannel = nvrChannel;
    }


    public void setPlaybackSpeed(long playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }


    public void setScheduleRecording(boolean isScheduleRecording) {
        this.isScheduleRecording = isScheduleRecording;
    }


    public void setUlTimeSec(long ulTimeSec) {
        this.ulTimeSec = ulTimeSec;
    }


    public void setUlTimeUSec(long ulTimeUSec) {
        this.ulTimeUSec = ulTimeUSec;
    }


    /**
     * Takes the enum directly, unlike Builder.videoFrameType, which converts an integer code.
     */
    public void setVideoFrameType(NVRStreamDefine.NVR_VIDEO_TYPE videoFrameType) {
        this.videoFrameType = videoFrameType;
    }


    public void setVideoLoss(boolean isVideoLoss) {
        this.isVideoLoss = isVideoLoss;
    }


    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }


    public void setWidth(long width) {
        this.width = width;
    }


    /**
     * Leaves every number at 0, every reference (type, names, data) null and every flag false.
     * Within this class only Builder calls it.
     */
    private NVRVideoFrame() {
    }

    /**
     * Takes the frame type as an integer and converts it with fromInteger, so the stored type is
     * whatever that mapping yields for the code.
     */
    public NVRVideoFrame(long ulTimeSec, long ulTimeUSec,
                         int videoFrameType, long width, long height,
                         long nvrChannel, long playbackSpeed, long frameSize,
                         String channelName, String videoTime,
                         boolean isScheduleRecording, boolean isEventRecording,
                         boolean isVideoLoss, boolean isIOAlarm,
                         boolean isMotionAlarm, byte[] frameData) {
        this.ulTimeSec = ulTimeSec;
        this.ulTimeUSec = ulTimeUSec;
        this.videoFrameType = NVRStreamDefine.NVR_VIDEO_TYPE.fromInteger(videoFrameType);
        this.width = width;
        this.height = height;
        this.nvrChannel = nvrChannel;
        this.playbackSpeed = playbackSpeed;
        this.frameSize = frameSize;
        this.channelName = channelName;
        this.videoTime = videoTime;
        this.isScheduleRecording = isScheduleRecording;
        this.isEventRecording = isEventRecording;
        this.isVideoLoss = isVideoLoss;
        this.isIOAlarm = isIOAlarm;
        this.isMotionAlarm = isMotionAlarm;
        this.frameData = frameData;
    }

    /**
     * Each Builder wraps exactly one frame, created together with the Builder. Every method except
     * create writes to that frame and returns the same Builder for chaining.
     */
    public static class Builder {
        /**
         * Public, so the frame can also be read or changed directly without going through create.
         */
        public NVRVideoFrame nvrVideoFrame = new NVRVideoFrame();

        /**
         * Returns the same instance on every call, so builder methods used after create still
         * change the frame that was already returned.
         */
        public NVRVideoFrame create() {
            return nvrVideoFrame;
        }

        public Builder channelName(String name) {
            nvrVideoFrame.setChannelName(name);
            return this;
        }

        public Builder eventRecording(boolean isEventRecording) {
            nvrVideoFrame.setEventRecording(isEventRecording);
            return this;
        }

        public Builder frameData(byte[] data) {
            nvrVideoFrame.setFrameData(data);
            return this;
        }

        public Builder frameSize(long size) {
            nvrVideoFrame.setFrameSize(size);
            return this;
        }

        public Builder height(long height) {
            nvrVideoFrame.setHeight(height);
            return this;
        }

        public Builder ioAlarm(boolean isIOAlarm) {
            nvrVideoFrame.setIOAlarm(isIOAlarm);
            return this;
        }

        public Builder motionAlarm(boolean isMotionAlarm) {
            nvrVideoFrame.setMotionAlarm(isMotionAlarm);
            return this;
        }

        public Builder nvrChannel(long ch) {
            nvrVideoFrame.setNvrChannel(ch);
            return this;
        }

        public Builder playbackSpeed(long ps) {
            nvrVideoFrame.setPlaybackSpeed(ps);
            return this;
        }

        public Builder scheduleRecording(boolean isScheduleRecording) {
            nvrVideoFrame.setScheduleRecording(isScheduleRecording);
            return this;
        }

        public Builder timeSec(long time) {
            nvrVideoFrame.setUlTimeSec(time);
            return this;
        }

        public Builder timeUsec(long time) {
            nvrVideoFrame.setUlTimeUSec(time);
            return this;
        }

        /**
         * Uses the same integer-to-enum conversion as the full constructor.
         */
        public Builder videoFrameType(int type) {
            nvrVideoFrame.setVideoFrameType(NVRStreamDefine.NVR_VIDEO_TYPE.fromInteger(type));
            return this;
        }

        public Builder videoLoss(boolean isVideoLoss) {
            nvrVideoFrame.setVideoLoss(isVideoLoss);
            return this;
        }

        public Builder videoTime(String videoTime) {
            nvrVideoFrame.setVideoTime(videoTime);
            return this;
        }

        public Builder width(long width) {
            nvrVideoFrame.setWidth(width);
            return this;
        }
    }
}
