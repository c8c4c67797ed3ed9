/*
 * Stand-in for libAudioDecode (the audio-jack decoder of com.mf.audio.decode.NativeAudioDecode,
 * which can't be had). Only the three natives AudioRecorder calls have a body. It decodes the
 * plain encoding of the stand-in reader (stubs/reader/java/standin/AudioLink.java): each byte is
 * 8 samples, least significant bit first, a positive sample for a 1 and a negative one for a 0; a
 * sample of 0 is silence and drops an unfinished byte. Built by pom.xml with the machine's gcc.
 */
#include <jni.h>

static int bits, nbits;

JNIEXPORT void JNICALL Java_com_mf_audio_decode_NativeAudioDecode_lib_1ver(JNIEnv *env, jclass cls, jbyteArray ver)
{
	static const char v[] = "stand-in 1.0";

	(*env)->SetByteArrayRegion(env, ver, 0, sizeof v, (const jbyte *) v);
}

JNIEXPORT void JNICALL Java_com_mf_audio_decode_NativeAudioDecode_decode_1mode_1init(JNIEnv *env, jclass cls, jint mode, jint bps)
{
	bits = 0;
	nbits = 0;
}

/* Decoded bytes go to outdata[0..outlen[0]); returns 1 when there are some. */
JNIEXPORT jint JNICALL Java_com_mf_audio_decode_NativeAudioDecode_decode_1mode_1proc(JNIEnv *env, jclass cls, jint mode,
		jshortArray data, jint size, jbyteArray outdata, jintArray outlen)
{
	jbyte out[4096];
	jint n = 0, i, max = (*env)->GetArrayLength(env, outdata);
	jshort *s = (*env)->GetShortArrayElements(env, data, NULL);

	if (max > (jint) sizeof out)
		max = sizeof out;
	for (i = 0; i < size; i++) {
		if (s[i] == 0) {
			bits = 0;
			nbits = 0;
			continue;
		}
		bits |= (s[i] > 0) << nbits;
		if (++nbits == 8) {
			if (n < max)
				out[n++] = (jbyte) bits;
			bits = 0;
			nbits = 0;
		}
	}
	(*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, outdata, 0, n, out);
	(*env)->SetIntArrayRegion(env, outlen, 0, 1, &n);
	return n > 0;
}
