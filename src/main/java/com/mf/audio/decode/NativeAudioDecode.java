/*
 * Declares the entry points into the AudioDecode native library, which the static block loads when
 * the class first initializes. AudioRecorder calls decode_mode_init once with a mode and bps
 * value, then passes each block of 16-bit samples to decode_mode_proc, reading the decoded bytes
 * from outdata and their count from outlen[0].
 */
package com.mf.audio.decode;

public class NativeAudioDecode {
	static {
		System.loadLibrary("AudioDecode"); // load libAudioDecode.so
	}
	private static String LOG_TAG = "nativa.class.pub";

	public static native void decode_mode1_init(int bps);
	public static native void decode_mode1_proc(short[] data, int size, byte[] outdata,int[] outlen);

	public static native void lib_init( );
	public static native void lib_ver(byte[] sdk_ver);
	public static native void decode_mode2_init(int bps);
	public static native void decode_mode2_proc(short[] data, int size, byte[] outdata,int[] outlen);

	public static native void decode_mode_init(int mode,int bps);
	public static  native int decode_mode_proc(int mode,short[] data, int size, byte[] outdata,int[] outlen);

	public static native int genqrcode(byte[] buffer, int len,int version,int fg,int bg,byte[] rdata);



}
