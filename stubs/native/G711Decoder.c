/*
 * Stand-in for the native library libG711Decoder (com.jalsalor.media.G711Decoder): ITU-T G.711
 * A-law and u-law decoding into 16-bit linear PCM.
 *   Decode711a(short[] out, byte[] in, n), Decode711u(short[] out, byte[] in, n): n samples into
 *   out, returns n.
 *   Decode711u2(byte[] out, byte[] in, n): n u-law samples into out as little-endian 16-bit PCM
 *   (2n bytes), returns 2n, the byte count the callers hand to AudioPlayer.write.
 * n is cut to what both arrays hold, so a short array is never written past its end.
 */
#include <jni.h>

static short alaw_to_linear(unsigned char a)
{
	int t, seg;

	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	switch (seg) {
	case 0:
		t += 8;
		break;
	case 1:
		t += 0x108;
		break;
	default:
		t += 0x108;
		t <<= seg - 1;
	}
	return (a & 0x80) ? t : -t;
}

static short ulaw_to_linear(unsigned char u)
{
	int t;

	u = ~u;
	t = ((u & 0x0f) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

static jint fit(JNIEnv *env, jint n, jarray in, jarray out, jint per_sample)
{
	jint in_len = (*env)->GetArrayLength(env, in);
	jint out_len = (*env)->GetArrayLength(env, out) / per_sample;

	if (n > in_len)
		n = in_len;
	if (n > out_len)
		n = out_len;
	return n < 0 ? 0 : n;
}

static jshort decode(JNIEnv *env, jshortArray out, jbyteArray in, jint n, short (*law)(unsigned char))
{
	jbyte *src;
	jshort *dst;
	jint i;

	n = fit(env, n, in, out, 1);
	src = (*env)->GetByteArrayElements(env, in, NULL);
	dst = (*env)->GetShortArrayElements(env, out, NULL);
	for (i = 0; i < n; i++)
		dst[i] = law((unsigned char)src[i]);
	(*env)->ReleaseShortArrayElements(env, out, dst, 0);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	return (jshort)n;
}

JNIEXPORT jshort JNICALL Java_com_jalsalor_media_G711Decoder_Decode711a(JNIEnv *env, jclass cls, jshortArray out, jbyteArray in, jint n)
{
	return decode(env, out, in, n, alaw_to_linear);
}

JNIEXPORT jshort JNICALL Java_com_jalsalor_media_G711Decoder_Decode711u(JNIEnv *env, jclass cls, jshortArray out, jbyteArray in, jint n)
{
	return decode(env, out, in, n, ulaw_to_linear);
}

JNIEXPORT jshort JNICALL Java_com_jalsalor_media_G711Decoder_Decode711u2(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray in, jint n)
{
	jbyte *src, *dst;
	jint i;
	short s;

	n = fit(env, n, in, out, 2);
	src = (*env)->GetByteArrayElements(env, in, NULL);
	dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (i = 0; i < n; i++) {
		s = ulaw_to_linear((unsigned char)src[i]);
		dst[2 * i] = (jbyte)(s & 0xff);
		dst[2 * i + 1] = (jbyte)((s >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	return (jshort)(2 * n);
}
