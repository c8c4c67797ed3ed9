/*
 * Sends bytes to a device on the audio jack as a 44100 Hz mono 16-bit square-wave signal through
 * one static AudioTrack. init must run first: it builds the four 10-sample bit waveforms, creates
 * the track and registers the HeadsetPlugReceiver whose plugged flag powerOn checks. play wraps
 * data in frames with buildFrame, and playFrame turns each frame into a preamble of 1 bits, nine
 * bits per byte and a tail of 1 bits, collecting all samples in devBuffer and writing them in one
 * flushDevice call. waveToggle carries the signal phase from bit to bit and across calls, and all
 * state is static and shared by every caller.
 */
package com.mf.mpos.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.Arrays;

/**
 * 該類實現聲音播放功能。
 */
public class AudioPlayer {
	private final static String TAG = "mf.audio.track";
	/**
	 * Percent of the stream maximum that adjustVolume sets; only 11 to 100 scale it, any other
	 * value means full volume.
	 */
	public static int volumePercent=100;
	public static HeadsetPlugReceiver headsetReceiver=null;
	public final static int MAX_SAMPLE = 32767;
	public final static int MIN_SAMPLE = -32768;
	public final static int FRAME_HEADER=0xAA;
	public final static int FRAME_TAIL=0xFF;

	public static AudioTrack audioTrack;
	private static int sampleRate, minBufferSize; // 采樣率, 最小緩衝區尺寸
	private static short[] waveA, waveB,waveC,waveD; // 各個頻率的聲音采樣陣列
	private static short[] devBuffer; // 設備緩衝陣列
	private static int devBuffIndex=0;
	// 初始化播放器狀態，切換標誌位置為 1
	private static int waveToggle = 1;
	private static Context context ;
	/**
	 * Counts bits, not samples: 300 preamble bits are 3000 samples, about 68 ms at 44100 Hz.
	 */
	public static int preambleLoops = 300;
	public static int tailLoops = 100;
	/**
	 * Above zero, play splits data into pieces of this many bytes, each sent as its own frame.
	 */
	public static int chunkSize = 0;   //chunk size=0  send single frame
	/**
	 * 1 makes play send the powerOn tone before every transfer.
	 */
	public static int powerOnMode = 0;

	public static void init(final Context appContext){
		waveToggle = 1;
		// All samples of one frame collect here before a single write. At 10 samples per bit with
		// the default 300 preamble and 100 tail bits, 1455 frame bytes of 9 bits fit; writeSamples
		// doubles it for a longer frame.
		devBuffer = new short[135000];

		sampleRate = 44100; // 采樣率

		// samples per bit waveform
		int numPoints = sampleRate / 4410;

		// numPoints is 44100 / 4410 = 10 samples per bit, so each half of a square wave is 5
		// samples.
		waveA = new short[numPoints];
		waveB = new short[numPoints];
		waveC = new short[numPoints];
		waveD = new short[numPoints];

		// waveA/waveB: half-period square waves of opposite phase; waveC/waveD: constant low/high
		for (int i = 0; i < numPoints; i++) {
			if ((i < numPoints / 2) ) {
				waveA[i] = MIN_SAMPLE;
				waveC[i] = MIN_SAMPLE;
				waveB[i] = MAX_SAMPLE;
				waveD[i] = MAX_SAMPLE;
			} else {
				waveA[i] = MAX_SAMPLE;
				waveC[i] = MIN_SAMPLE;
				waveB[i] = MIN_SAMPLE;
				waveD[i] = MAX_SAMPLE;

			}
		}

		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,audioFormat);
		// A track left from an earlier init is released before the new one replaces it.
		if(audioTrack!=null) audioTrack.release();

		// 初始化 AudioTrack，用於 PCM 聲音素材播放
		// 設置播放聲音為多媒體 STREAM_MUSIC類型，采用 PCM 單聲道，數據格式 16 位, 流式模式
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
		audioTrack
				.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					public void onPeriodicNotification(AudioTrack track) {}

					public void onMarkerReached(AudioTrack track){}
				});
		context = appContext;
		
		// Registration runs on the UI thread when an Activity was given; the old receiver is
		// unregistered first, so repeated init calls keep a single registration.
		if(context!=null){
			if(context instanceof Activity){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    unregisterHeadsetReceiver();
					    registerHeadsetReceiver();
					}
				});
			}
			else{
			    unregisterHeadsetReceiver();
			    registerHeadsetReceiver();
			}
		}
	}
	
	/**
	 * Unregister errors, such as for a receiver this context never registered, are printed and the
	 * field is cleared anyway.
	 */
	static void unregisterHeadsetReceiver(){
		if (headsetReceiver!=null){
			try {
				context.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		headsetReceiver=null;
	}
	
	/**
	 * powerOn reads the plugged flag of the receiver created here.
	 */
	static void registerHeadsetReceiver(){
		try {
			AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			headsetReceiver = new HeadsetPlugReceiver(am);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(headsetReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		} // 註冊 Receiver
	}

	/**
	 * Set only by powerOn: true after its tone has played, false when no headset is plugged.
	 */
	public static boolean powerOn=false;
	
	public static boolean isPowerOn(){
		return powerOn;
	}
	
	/**
	 * play and powerOn use audioTrack directly, so after this they need a new init.
	 */
	public static void release(){
		if(audioTrack!=null){
			audioTrack.release();
			audioTrack=null;
		}
		if(context!=null){
			if(context instanceof Activity){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unregisterHeadsetReceiver();
					}
				});
			}else{
				unregisterHeadsetReceiver();
			}
		}
	}
	
	/**
	 * A run of 1 bits repeats the same square wave, giving a steady 4410 Hz tone (10 samples a
	 * period at 44100 Hz).
	 */
	private static void playTones(int loop){
		for(int t=0;t<loop;t++){
			playBit(1);
		}	
	}
	
	
    /**
     * Appends at devBuffIndex and returns the count; the buffer doubles when the block would not
     * fit, keeping earlier samples in place.
     */
    private static  int writeSamples(short [] data,int offset,int length){
		int res=0;
		if(devBuffIndex+length>devBuffer.length) devBuffer=Arrays.copyOf(devBuffer, devBuffer.length*2);
		for(int i=0;i<length;i++){
			devBuffer[devBuffIndex]=data[i];
			++res;
			devBuffIndex++;
		}
		return res;
	}
    
    /**
     * Writes everything gathered since the last flush in one blocking stream write, then rewinds
     * devBuffIndex so the next frame starts at zero; n is the count written or a negative error
     * code.
     */
    private static  void flushDevice(){
		int n = audioTrack.write(devBuffer,0, devBuffIndex);
		Log.d( TAG,  "writeDev devBuffIndex=" + devBuffIndex + " n=" + n);
		devBuffIndex = 0;	
	}
	// bit 1: square wave, phase depends on toggle state
	private static void playWaveA() {
		// A 1 keeps waveToggle, so consecutive 1s repeat one wave: waveA (toggle 1) starts low and
		// ends high, waveB (toggle 0) starts high and ends low.
		if ( waveToggle == 0) {   
			writeSamples(waveB, 0, waveB.length);
			waveToggle = 0;
		} else {
			writeSamples(waveA, 0, waveA.length);
			waveToggle = 1;
		}
	}


	// bit 0: constant level, flips the toggle state
	private static void playWaveB() {
		// Together with playWaveA this changes the level at every bit boundary and also mid-bit
		// for a 1: after waveA ends high, a 0 writes all-low waveC and sets toggle 0, so a
		// following 1 writes waveB, which starts high.
		if (waveToggle == 0) {
			writeSamples(waveD, 0, waveD.length);
			waveToggle = 1;
		} else {
			writeSamples(waveC, 0, waveC.length);
			waveToggle = 0;
		}
	}

	/**
	 * Values other than 0 and 1 write nothing.
	 */
	private static void playBit(int bv){
		if (bv == 1) {
			playWaveA();
		} else if (bv == 0) {
			playWaveB();
		}
	}

	/**
	 * Sends the 8 bits least significant first, then with addcheck a parity bit that makes the
	 * number of 1s even: 0x03 sends 1,1,0,0,0,0,0,0 and parity 0, while 0x07 gets parity 1.
	 * Returns the count of 1 bits in the byte.
	 */
	private static int playByte(byte byteValue, boolean addcheck) {
	   	int parity=0;
		String s="";
		for (int i = 0; i < 8; ++i) {  // 轉換8bit
			int bitvalue = (byteValue >> i) & 0x01;
			playBit(bitvalue);
				parity += bitvalue; // 偶校驗
				s=String.valueOf(bitvalue)+s;  // add big endian
		}
		
		if(addcheck){ // 包含 偶校驗
			int parityBit=parity%2 == 0 ? 0:1;
			playBit(parityBit);
			s=String.valueOf(parityBit)+s;
		}

		return parity;
	}
	
 
	/**
	 * A frame of n bytes becomes preambleLoops + 9n + tailLoops bits of 10 samples; a 6-byte frame
	 * with the defaults is 454 bits, 4540 samples, about 0.1 s. The track is started before the
	 * single write and stopped after it returns.
	 */
	private static void playFrame(byte[] data){
		// Drops any unflushed samples so the frame starts at the beginning of devBuffer.
		devBuffIndex=0;
		
		playTones(preambleLoops);
		for(int i=0;i<data.length;i++){
			if(data.length>data.length) break;
			if(0<i && i<data.length-1){
				playByte(data[i], true);
			}else{
				playByte(data[i], true);
			}
		}

		// 播放結尾聲音
		playTones(tailLoops);
	    audioTrack.play();
	    flushDevice();
	    audioTrack.stop();
	}
	
	/**
	 * With a stream maximum of 15 and volumePercent 50, integer division gives a target of 7. The
	 * target is set only when it differs from the current volume; if the stream still reports
	 * another value, three single raise steps follow with the volume panel shown.
	 */
	private static void adjustVolume(){
		AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int current=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		if(volumePercent>10 && volumePercent<=100){
			max = max*volumePercent/100;
		}
		if(Math.abs(current-max)>0){
			am.setStreamVolume(AudioManager.STREAM_MUSIC, max,0);
			Log.w(TAG, "audioManager.setStreamVolume " +max);	
		} 
		if(Math.abs(am.getStreamVolume(AudioManager.STREAM_MUSIC)-max)>0){
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			Log.w(TAG, "audioManager.adjustStreamVolume " );				
		}
	}

	/**
	 * Returns false and clears powerOn when there is no receiver or it reports no headset.
	 * Otherwise it sets the music volume and plays 1000 pairs of 0 and 1 bits, 2000 bits or 20000
	 * samples, about 0.45 s, in one flush.
	 */
	public static boolean powerOn(){
		if(headsetReceiver==null || headsetReceiver.plugged==false){
            powerOn=false;
			return false;
		}
		

	    adjustVolume();
		audioTrack.play();
		
		/* alternating 0/1 bits to power the device */
        for(int k = 0; k <1000; k++) {
        	playBit(0);
        	playBit(1);
        }
		
	    flushDevice();
	    audioTrack.stop();
	    Log.w(TAG, "powerOnPlay ");
        powerOn=true;
	    return powerOn;
	    
	}
	
	/**
	 * powerOnMode 1 sends the powerOn tone first and ignores its result. With chunkSize 0 all data
	 * goes in one frame; otherwise 250 bytes with chunkSize 100 go as frames of 100, 100 and 50
	 * bytes, with Misc.Sleep(100) after each. Empty data sends an empty frame when chunkSize is 0
	 * and nothing otherwise. Afterwards the recorder's dataReceived flag, which decodePcm sets, is
	 * cleared.
	 */
	public static void play(byte[] data) {
				if(powerOnMode ==1 ){
					powerOn();
				}

				if(chunkSize==0){
					byte[] frame=buildFrame(data);
					playFrame(frame);
				}
				else{
					int sp=0;
					while (data.length>sp){
						byte []chunk;
						int persize= (data.length-sp)>chunkSize?chunkSize:(data.length-sp);
						chunk=new byte[persize];
						System.arraycopy(data,sp,chunk,0,persize);
						byte[] frame=buildFrame(chunk);
						playFrame(frame);
						sp+=chunk.length;
						Misc.Sleep(100);
					}
				}
				AudioRecorder.dataReceived=false;
			}
	
// frame: header, length (high bits carry bps base), length low byte, data, xor checksum, tail
private static byte [] buildFrame(byte[] data){
	// Byte 1 carries bps in its top two bits and len >> 8 below them, so bps must stay within 0 to
	// 3 and len below 16384; len 300 (0x12C) with bps 1 gives length bytes 0x41 and 0x2C. The
	// checksum XORs bytes 1 to len + 2, the two length bytes and the data, leaving out the header.
	int len= data.length;
	int bps=AudioRecorder.getBpsBase();
	byte[] frame=new byte[5+len];
	
	frame[0]=(byte)FRAME_HEADER;
	frame[1]=(byte) ((len >> 8) + (bps << 6));
	frame[2]=(byte) (len);
	System.arraycopy(data, 0, frame, 3, len);
	int parity=0;
	for(int i=1;i<frame.length-2;i++){
		parity^=frame[i];
	}
	frame[3+len]=(byte)parity;
	frame[4+len]=(byte)FRAME_TAIL;
	
	return frame;
}

}
