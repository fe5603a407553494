/*
 * Carries one audio frame: a seconds and microseconds timestamp, codec, NVR channel, declared
 * size, audio channel, sample rate, sample bits and raw bytes. NVRStreamer fills it through the
 * public constructor, and Builder offers a chained alternative. The integer codec code passes
 * through NVR_AUDIO_TYPE.fromInteger, so an unknown code leaves audioType null. Fields are public
 * and mutable, and frameData holds the caller's array reference.
 */
package com.drarano.nvrstreamer;

import com.drarano.nvrstreamer.NVRStreamDefine.NVR_AUDIO_TYPE;

public class NVRAudioFrame {

	public long ulTimeSec;
	public long ulTimeUSec;
	public NVR_AUDIO_TYPE audioType;
	public long nvrChannel;
	public long frameSize;
	public long audioChannel;
	public long sampleRate;
	public long sampleBits;
	/**
	 * Its length is not checked against frameSize; the caller supplies the two separately.
	 */
	public byte [] frameData;
	
	
	
	/**
	 * Each setter writes into one shared instance and returns the builder. create hands out that
	 * same instance, so a later setter call still changes the returned frame, and a second create
	 * returns the same object.
	 */
	public static class Builder{
		public NVRAudioFrame nvrAudioFrame;
		public Builder(){
			nvrAudioFrame = new NVRAudioFrame();
		}		
		public Builder timeSec(long _ulTimeSec){
			nvrAudioFrame.setUlTimeSec(_ulTimeSec);
			return Builder.this;
		}
		public Builder timeUsec(long _ulTimeUSec){
			nvrAudioFrame.setUlTimeUSec(_ulTimeUSec);
			return Builder.this;
		}
		public Builder audioType(int _audioType){
			nvrAudioFrame.setAudioType(NVR_AUDIO_TYPE.fromInteger(_audioType));
			return Builder.this;
		}
		public Builder nvrChannel(long _nvrChannel){
			nvrAudioFrame.setNvrChannel(_nvrChannel);
			return Builder.this;
		}
		public Builder frameSize(long  _frameSize){
			nvrAudioFrame.setFrameSize(_frameSize);
			return Builder.this;
		}
		public Builder audioChannel(long _audioChannel){
			nvrAudioFrame.setAudioChannel(_audioChannel);
			return Builder.this;
		}
		public Builder sampleRate(long _sampleRate){
			nvrAudioFrame.setSampleRate(_sampleRate);
			return Builder.this;
		}
		
		public Builder sampleBits(long _sampleBits){
			nvrAudioFrame.setSampleBits(_sampleBits);
			return Builder.this;
		}

		public Builder frameData(byte[] _frameData){
			nvrAudioFrame.setFrameData(_frameData);
			return Builder.this;
		}
		public NVRAudioFrame create(){
			return nvrAudioFrame;
		}

	}
	
	/**
	 * Private, so outside code must use the full constructor or Builder.
	 */
	private NVRAudioFrame(){
	
	}
		
	public NVRAudioFrame(long _ulTimeSec, long _ulTimeUSec ,
			int _audioType, long _nvrChannel, long _frameSize,
			long _audioChannel, long _sampleRate, long _sampleBits,
			byte [] _frameData){
		ulTimeSec = _ulTimeSec;
		ulTimeUSec = _ulTimeUSec;
		audioType = NVR_AUDIO_TYPE.fromInteger(_audioType);
		nvrChannel = _nvrChannel;
		frameSize = _frameSize;
		audioChannel = _audioChannel;
		sampleRate = _sampleRate;
		sampleBits = _sampleBits;
		frameData = _frameData;
	}

	public long getAudioChannel() {
		return audioChannel;
	}



	public NVR_AUDIO_TYPE getAudioType() {
		return audioType;
	}

	public byte[] getFrameData() {
		return frameData;
	}
	

	public long getFrameSize() {
		return frameSize;
	}

	public long getNvrChannel() {
		return nvrChannel;
	}

	public long getSampleBits() {
		return sampleBits;
	}


	public long getSampleRate() {
		return sampleRate;
	}


	public long getUlTimeSec() {
		return ulTimeSec;
	}



	public long getUlTimeUSec() {
		return ulTimeUSec;
	}



	public void setAudioChannel(long _audioChannel) {
		audioChannel = _audioChannel;
	}


	public void setAudioType(NVR_AUDIO_TYPE _audioType) {
		audioType = _audioType;
	}

	public void setFrameData(byte[] _frameData) {
		frameData = _frameData;
	}


	public void setFrameSize(long _frameSize) {
		frameSize = _frameSize;
	}


	public void setNvrChannel(long _nvrChannel) {
		nvrChannel = _nvrChannel;
	}

	public void setSampleBits(long _sampleBits) {
		sampleBits = _sampleBits;
	}


	public void setSampleRate(long _sampleRate) {
		sampleRate = _sampleRate;
	}


	public void setUlTimeSec(long _ulTimeSec) {
		ulTimeSec = _ulTimeSec;
	}


	public void setUlTimeUSec(long _ulTimeUSec) {
		ulTimeUSec = _ulTimeUSec;
	}

}
