/*
 * Maps the integer codes that arrive in NVRStreamer callbacks onto enums: video frame types 101 to
 * 106, audio codecs 201 to 206, ENCODE_TYPE 1 to 3 and streamer states 0 to 6. Each fromInteger
 * switches on the code and returns null for any other value, so callers must handle null. getValue
 * gives the code back.
 */
package com.drarano.nvrstreamer;

public class NVRStreamDefine {

	public static enum NVR_VIDEO_TYPE{
		MPEG4_IFrame(101),
		MPEG4_PFrame(102),
		MPEG4_BFrame(103),
		H264_IFrame(104),
		H264_PFrame(105),
		JPEG(106);
		
		public int value;
		private NVR_VIDEO_TYPE(int _value){
			value = _value;
		}
		public int getValue(){
			return value;
		}
		/**
		 * fromInteger(105) yields H264_PFrame; fromInteger(0) yields null.
		 */
		public static NVR_VIDEO_TYPE fromInteger(int _value){
			switch(_value){
			case 101:
				return NVR_VIDEO_TYPE.MPEG4_IFrame;
			case 102:
				return NVR_VIDEO_TYPE.MPEG4_PFrame;
			case 103:
				return NVR_VIDEO_TYPE.MPEG4_BFrame;
			case 104:
				return NVR_VIDEO_TYPE.H264_IFrame;
			case 105:
				return NVR_VIDEO_TYPE.H264_PFrame;
			case 106:
				return NVR_VIDEO_TYPE.JPEG;
			default:
				return null;
			}
		}
	};
	
	public static enum NVR_AUDIO_TYPE{
		AUDIO_G711_ULAW(201),
		AUDIO_G711_ALAW(202),
		AUDIO_G726(203),
		AAC(204),
		AMR(205),
		PCM(206);
		
		public int value;
		private NVR_AUDIO_TYPE(int _value){
			value = _value;
		}
		public int getValue(){
			return value;
		}
		/**
		 * NVRAudioFrame uses this for its codec, so a code of 207 leaves audioType null.
		 */
		public static NVR_AUDIO_TYPE fromInteger(int _value){
			switch(_value){
			case 201:
				return NVR_AUDIO_TYPE.AUDIO_G711_ULAW;
			case 202:
				return NVR_AUDIO_TYPE.AUDIO_G711_ALAW;
			case 203:
				return NVR_AUDIO_TYPE.AUDIO_G726;
			case 204:
				return NVR_AUDIO_TYPE.AAC;
			case 205:
				return NVR_AUDIO_TYPE.AMR;
			case 206:
				return NVR_AUDIO_TYPE.PCM;
			default:
				return null;
			}
		}
	};

	public static enum ENCODE_TYPE{
		UFT8(1),
		UFT16(2),
		UFT32(3);
		
		public int value;
		private ENCODE_TYPE(int _value){
			value = _value;
		}
		public int getValue(){
			return value;
		}
		public static ENCODE_TYPE fromInteger(int _value){
			switch(_value){
			case 1:
				return ENCODE_TYPE.UFT8;
			case 2:
				return ENCODE_TYPE.UFT16;
			case 3:
				return ENCODE_TYPE.UFT32;
			default:
				return null;			
			}
		}
	}
	
	public static enum NVRSTREAMER_STATE{
		STREAM_INIT(0),
		STREAM_PAUSE(1),
		STREAM_PLAYING(2),
		STREAM_KEEPALIVE(3),
		STREAM_FAILED(4),
		STREAM_FAILED_COMMAND_NOTSUPPORT(5),
		STREAM_STOP(6);
		public int value;
		private NVRSTREAMER_STATE(int _value){
			value = _value;
		}
		public int getValue(){
			return value;
		}
		/**
		 * NVRStreamer.stateCallback switches on the result, so a null from an unknown code throws
		 * there, is caught, and listeners are not told.
		 */
		public static NVRSTREAMER_STATE fromInteger(int _value){
			switch(_value){
			case 0:
				return STREAM_INIT;
			case 1:
				return STREAM_PAUSE;
			case 2:
				return STREAM_PLAYING;
			case 3:
				return STREAM_KEEPALIVE;
			case 4:
				return STREAM_FAILED;
			case 5:
				return STREAM_FAILED_COMMAND_NOTSUPPORT;
			case 6:
				return STREAM_STOP;
			
			default:
				return null;			
			}
		}

	}
}
