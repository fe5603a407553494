/*
 * Java side of a native video decoder: decodeVideo feeds one encoded packet to a decoder handle
 * held in this object and copies the latest decoded picture into a reused ARGB_8888 Bitmap. The
 * handle is opened on first use and closed on a type change, a failed decode or destory. All of
 * this runs under the object's lock, so one instance decodes one stream at a time.
 */
package com.jalsalor.media;

import android.graphics.Bitmap;

public class VideoDecoder {
	static{
		System.loadLibrary("DecoderInterface");
	}

	/**
	 * Ids come from the _VideoType constants, 1 for unknown through 4 for H.264, and are read
	 * through getType.
	 */
	public enum VideoType
	{
		VideoTypeUnknown(_VideoTypeUnknown),
		VideoTypeMJPEG(_VideoTypeMJPEG),
		VideoTypeMPEG4(_VideoTypeMPEG4),
		VideoTypeH264(_VideoTypeH264);
	    
		final int id;
		VideoType( int newId ) {
			id = newId;
		}
		
		public int getType(){
			return id;
		}
	}
	
	//音频
	public enum AudioType
	{
		AudioTypeUnknown(_AudioTypeUnknown),
		AudioTypePCM(_AudioTypePCM),
		AudioTypeADPCM(_AudioTypeADPCM),
		AudioTypeAAC(_AudioTypeAAC),
		AudioTypeAMR(_AudioTypeAMR),
		AudioTypeG711u(_AudioTypeG711u),
		AudioTypeG711a(_AudioTypeG711a),
		AudioTypeg726(_AudioTypeg726);
	    
		final int id;
		AudioType( int newId ) {
			id = newId;
		}
		
		public int getType(){
			return id;
		}
	}
	
	public static final int _VideoTypeUnknown = 1;
	public static final int _VideoTypeMJPEG = 2;
	public static final int _VideoTypeMPEG4 = 3;
	public static final int _VideoTypeH264 = 4;
	
	public static final int _AudioTypeUnknown = 1;
	public static final int _AudioTypePCM = 2;
	public static final int _AudioTypeADPCM = 3;
	public static final int _AudioTypeAAC = 4;
	public static final int _AudioTypeAMR = 5;
	public static final int _AudioTypeG711u = 6;
	public static final int _AudioTypeG711a = 7;
	public static final int _AudioTypeg726 = 8;
	
	/**
	 * Zero means no decoder is open; otherwise it holds the handle from MediaDecoderOpen that
	 * every later native call receives.
	 */
	private int _handleDecoder = 0;
	private Bitmap _bitmap = null;
	
	private VideoType _type = VideoType.VideoTypeUnknown;
	
	// -创建decoder
	public native int MediaDecoderOpen(int MediaType);

	// -解析图片
	public native void MediaDecoderDecodeFrame(int decoderId, byte[] input, int size, Bitmap view);

	// -解析数据
	public native int MediaDecoderDecodeData(int iDecoderID, byte[] input, int size);

	// -获取最新解析的图片
	public native void MediaDecoderGetLastDecodedFrame(int iDecoderID, Bitmap view);

	// -不回收图片, 保留以便重复使用
	public void recycleBitmap() {
	}

	// -释放decoder
	public native void MediaDecoderClose(int iDecoderID);

	// -回传最新图片宽度
	public native int MediaDecoderGetLastVideoWidth(int iDecoderID);

	// -回传最新图片高度
	public native int MediaDecoderGetLastVideoHeight(int iDecoderID);

	/**
	 * Returns the same Bitmap object on each success, so the next call overwrites a frame the
	 * caller may still hold. A null result means one of these: the type changed (the decoder is
	 * closed and reopened on the next call), the decode returned zero (the decoder is closed), the
	 * size is zero or has changed, or an error was caught.
	 */
	public Bitmap decodeVideo(byte[] packet, VideoType type) {
		synchronized(this) {
			try {
				if (_handleDecoder == 0) {
					_handleDecoder = MediaDecoderOpen(type.ordinal());
					_type = type;
				} else if (_type != type) {
					MediaDecoderClose(_handleDecoder);
					_handleDecoder = 0;
					recycleBitmap();
					return null;
				}
				if (MediaDecoderDecodeData(_handleDecoder, packet, packet.length) != 0) {
					int width = MediaDecoderGetLastVideoWidth(_handleDecoder);
					int height = MediaDecoderGetLastVideoHeight(_handleDecoder);
					if (width * height == 0) {
						return null;
					}

					if (_bitmap == null) {
						_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					}
					else if (width != _bitmap.getWidth() || height != _bitmap.getHeight()) {
						// Example: with a 640x480 bitmap and a new 1280x720 frame, the bitmap is
						// dropped and null is returned; the next decoded frame creates a 1280x720
						// bitmap.
						_bitmap = null;
						return null;
					}
					MediaDecoderGetLastDecodedFrame(_handleDecoder, _bitmap);

				} else {
					MediaDecoderClose(_handleDecoder);
					_handleDecoder = 0;
					recycleBitmap();
					return null;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return _bitmap;
		}
	}
	
	/**
	 * Frees the native decoder but keeps the bitmap; a later decodeVideo opens a new handle.
	 */
	public void destory() {
		synchronized(this) {
			try {
				if (_handleDecoder != 0) {
					MediaDecoderClose(_handleDecoder);
					_handleDecoder = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public native String hello();
}
