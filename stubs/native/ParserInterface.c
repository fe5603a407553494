/*
 * Stand-in for the native library libParserInterface: ParseT and ParsePES of
 * com.torrorel.model.sources.dnr.dynacolor.Dynacolor2060HttpClient, which read the frame headers of
 * the Dynacolor DNR-2060 live stream. The layouts below are the contract the device stand-in
 * (stubs/java/standins/DynacolorNvr.java) writes. Each frame on the stream is
 *   T header (32 bytes) + extra data (extra size bytes) + PES header (32 bytes) + payload.
 *
 * T header, 32 bytes:
 *   [0]      audio flag: 0 video, 1 audio
 *   [1]      channel, 0..7
 *   [2..3]   extra size, u16 big-endian: the bytes between the T header and the PES header
 *   [4..7]   size, u32 big-endian: 32 (the PES header) + payload length; 0 = a lone T header
 *   [8..31]  zero
 * PES header, 32 bytes:
 *   [0]      format id: 12 no picture (skipped), 13 MJPEG, 14 MPEG-4, 15 or any other value H.264
 *   [1..31]  zero
 *
 * ParseT(theader, bytes[2], longs[2]): bytes[0] = audio flag, bytes[1] = channel,
 * longs[0] = the 4 size bytes read little-endian, longs[1] = the 2 extra size bytes read
 * little-endian. The client turns them back with swap32 / swap16 (payload = swap32(size) - 32).
 * ParsePES(header) returns the format id.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_torrorel_model_sources_dnr_dynacolor_Dynacolor2060HttpClient_ParseT(JNIEnv *env, jobject self, jbyteArray theader, jbyteArray theaderBytes, jlongArray theaderLongs)
{
	unsigned char t[8];
	jbyte bytes[2];
	jlong longs[2];

	(*env)->GetByteArrayRegion(env, theader, 0, 8, (jbyte *)t);
	if ((*env)->ExceptionCheck(env))
		return;
	bytes[0] = (jbyte)t[0];
	bytes[1] = (jbyte)t[1];
	longs[0] = (jlong)((unsigned long)t[4] | (unsigned long)t[5] << 8 | (unsigned long)t[6] << 16 | (unsigned long)t[7] << 24);
	longs[1] = (jlong)(t[2] | t[3] << 8);
	(*env)->SetByteArrayRegion(env, theaderBytes, 0, 2, bytes);
	(*env)->SetLongArrayRegion(env, theaderLongs, 0, 2, longs);
}

JNIEXPORT jbyte JNICALL Java_com_torrorel_model_sources_dnr_dynacolor_Dynacolor2060HttpClient_ParsePES(JNIEnv *env, jobject self, jbyteArray header)
{
	jbyte id = 0;

	(*env)->GetByteArrayRegion(env, header, 0, 1, &id);
	return id;
}
