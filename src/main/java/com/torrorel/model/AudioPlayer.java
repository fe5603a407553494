/*
 * Keeps one AudioTrack on the music stream and remembers the format it was built for; both write
 * overloads go through prepare, which reuses the track, replaces it, or fails to build one. The
 * methods are synchronized, so a track is not released while another write is using it.
 */
package com.torrorel.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM on the speaker through a streaming AudioTrack. The track is made on the first write
 * and made again whenever the sample rate, bits per sample or channel count changes.
 */
public class AudioPlayer {
	/**
	 * A floor for the track buffer; getMinBufferSize wins when it is larger.
	 */
	private final int _bufferSize;
	private AudioTrack _track = null;
	private int _sampleRate = 0;
	private int _bitsPerSample = 0;
	private int _channels = 0;
	
	public AudioPlayer(int bufferSizeBytes) {
		_bufferSize = bufferSizeBytes;
	}
	
	public synchronized void write(short[] pcm, int sampleCount, int sampleRate, int bitsPerSample, int channels) {
		if(prepare(sampleRate, bitsPerSample, channels))
			_track.write(pcm, 0, sampleCount);
	}
	
	public synchronized void write(byte[] pcm, int byteCount, int sampleRate, int bitsPerSample, int channels) {
		if(prepare(sampleRate, bitsPerSample, channels))
			_track.write(pcm, 0, byteCount);
	}
	
	/**
	 * False when no track can be made for this format; the data is then dropped.
	 */
	private boolean prepare(int sampleRate, int bitsPerSample, int channels) {
		if(_track != null && sampleRate == _sampleRate && bitsPerSample == _bitsPerSample && channels == _channels)
			return true;
		if(_track != null) {
			_track.release();
			_track = null;
		}
		// The format is stored before building, so after a failure _track stays null and each
		// later write tries again.
		_sampleRate = sampleRate;
		_bitsPerSample = bitsPerSample;
		_channels = channels;
		// Any channel count but 2 plays as mono, and any bit depth but 8 plays as 16-bit.
		int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		try {
			int size = Math.max(_bufferSize, AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding));
			_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
			_track.play();
		} catch (Exception e) {
			e.printStackTrace();
			if(_track != null)
				_track.release();
			_track = null;
			return false;
		}
		return true;
	}
}
