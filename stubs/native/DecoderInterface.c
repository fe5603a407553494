/*
 * Stand-in for the native library libDecoderInterface: the native methods of
 * com.jalsalor.media.VideoDecoder. The decoding is handed on to JCodec through the Java class
 * standins.JCodecDecoder (stubs/java/standins/JCodecDecoder.java), found with the class loader of
 * VideoDecoder.
 *   MediaDecoderOpen(type): type is VideoType.ordinal(), 1 MJPEG, 2 MPEG-4, 3 H.264; returns a
 *     handle, 0 for an unknown type.
 *   MediaDecoderDecodeData: 1 when the packet was taken, 0 when it could not be decoded.
 *   MediaDecoderGetLastVideoWidth/Height: the cropped size of the last picture, 0 before any.
 *   MediaDecoderGetLastDecodedFrame: the last picture as ARGB into the Bitmap.
 *   MediaDecoderDecodeFrame: decode, then the picture into the Bitmap.
 */
#include <jni.h>

#define HELPER "standins/JCodecDecoder"

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, HELPER);
	jmethodID m;
	jint r;
	va_list args;

	if (cls == NULL)
		return 0;
	m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m == NULL)
		return 0;
	va_start(args, sig);
	r = (*env)->CallStaticIntMethodV(env, cls, m, args);
	va_end(args);
	return r;
}

static void call_void(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, HELPER);
	jmethodID m;
	va_list args;

	if (cls == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m == NULL)
		return;
	va_start(args, sig);
	(*env)->CallStaticVoidMethodV(env, cls, m, args);
	va_end(args);
}

JNIEXPORT jint JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderOpen(JNIEnv *env, jobject self, jint type)
{
	return call_int(env, "open", "(I)I", type);
}

JNIEXPORT jint JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderDecodeData(JNIEnv *env, jobject self, jint id, jbyteArray input, jint size)
{
	return call_int(env, "decode", "(I[BI)I", id, input, size);
}

JNIEXPORT void JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderGetLastDecodedFrame(JNIEnv *env, jobject self, jint id, jobject bitmap)
{
	call_void(env, "frame", "(ILandroid/graphics/Bitmap;)V", id, bitmap);
}

JNIEXPORT void JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderDecodeFrame(JNIEnv *env, jobject self, jint id, jbyteArray input, jint size, jobject bitmap)
{
	if (call_int(env, "decode", "(I[BI)I", id, input, size) != 0)
		call_void(env, "frame", "(ILandroid/graphics/Bitmap;)V", id, bitmap);
}

JNIEXPORT void JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderClose(JNIEnv *env, jobject self, jint id)
{
	call_void(env, "close", "(I)V", id);
}

JNIEXPORT jint JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderGetLastVideoWidth(JNIEnv *env, jobject self, jint id)
{
	return call_int(env, "width", "(I)I", id);
}

JNIEXPORT jint JNICALL Java_com_jalsalor_media_VideoDecoder_MediaDecoderGetLastVideoHeight(JNIEnv *env, jobject self, jint id)
{
	return call_int(env, "height", "(I)I", id);
}

JNIEXPORT jstring JNICALL Java_com_jalsalor_media_VideoDecoder_hello(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "DecoderInterface (JCodec)");
}
