/*
 * Reads 16-bit mono PCM at 44100 Hz on a RecordThread, from the microphone or, when inputFile is
 * set, from a little-endian sample file under the "audio" folder, and hands each block to the
 * native decoder. Decoded bytes are appended to byteQueue, and a decoder result of 1 sets
 * dataReceived. threadStatus links caller and thread: startRecord waits for 0, starts the thread
 * and waits for a nonzero value; stopRecord clears recording, waits for 2 and sets it back to 0.
 * Blocks can also be kept for saving at stop and copied into pcmQueue.
 */
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.Misc;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioRecorder {

	private static final String TAG = "mf.audio.record";
	public static String fileTag;
	private static RecordThread recordThread;
	private static int sampleRate = 44100;       //取樣頻率
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO; //單?道
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private static volatile boolean recording = false;
	/**
	 * Filled by the thread only while saveToFile is set; saveRecording reads it after stopRecord
	 * has waited for the thread.
	 */
	private static ArrayList<short[]> recordedChunks = new ArrayList<short[]>();
	private static boolean saveToFile = false;
	private static boolean queuePcm = false;
	/**
	 * Holds recent blocks when queuePcm is set and is emptied entirely once it passes 100 entries.
	 */
	public static ConcurrentLinkedQueue<short[]> pcmQueue = new ConcurrentLinkedQueue<short[]>();
	public static int totalSamples=0;


    /**
     * volatile so the polling loops see each change made by the other thread.
     */
    private static volatile int threadStatus=0; //0 idle 1 running 2 stop

    /**
     * Sent to the decoder at init and placed in the top bits of each frame's second byte by
     * AudioPlayer.buildFrame; file input forces it to 1.
     */
    private static int bpsBase=1;

    /**
     * Only the first entry is read, and getDecodeMode subtracts 1, so the default gives native
     * mode 0.
     */
    private static int[] decodeModes={1,0};
	
	
	public static boolean dataReceived=false;

	// when set, samples are read from this file under "audio" instead of the microphone
	private static String inputFile=null;

	public static int  audioSource = MediaRecorder.AudioSource.MIC;

	/**
	 * The array is kept, not copied, and RecordThread writes 3 into its first entry when reading
	 * from a file.
	 */
	public static void setDecodeModes(int[] modes){
		decodeModes=modes;
	}

	public static void setBpsBase(int i){
		bpsBase=i;
		Log.w(TAG,"setBpsBase "  +   i);
	}
	
	public static int getBpsBase(){
		return bpsBase;
	}

	public static void resetState(){
	}
	
	public static void clearState(){
	}

	/**
	 * Waits up to 100 Misc.Sleep(100) polls for an earlier thread to end, then goes on even if it
	 * has not; after starting the new thread it polls the same way for a nonzero status. save
	 * keeps blocks for writing at stop, and sendQueue copies them into pcmQueue.
	 */
	public static void startRecord(boolean save, boolean sendQueue) {
		Log.i(TAG, "startRecord ");
		int trycount=100;
		while(threadStatus != 0 && trycount>0){
			Misc.Sleep(100);
			--trycount;
			Log.e(TAG, "startRecord wait status "+threadStatus);
		}

		saveToFile = save;
		queuePcm = sendQueue;
		recording = true;
		dataReceived = false;
		recordedChunks.clear();
		resetState();
		clearState();
		// lib_ver fills the 64-byte buffer with zero-terminated text, logged as the library
		// version.
		byte[] nv =new byte[64];
		NativeAudioDecode.lib_ver(nv);
		String vs=AudioFileUtil.decodeNullTerminated(nv);
		Log.w(TAG, "lib ver:"+vs);
		// Reset so that the wait below ends only when this new thread reports 1, or 2 when its
		// source failed at once.
		threadStatus = 0;
		recordThread = new RecordThread();
		recordThread.start();
		trycount=100;
		while(threadStatus == 0 && trycount>0){
			Misc.Sleep(100);
			--trycount;
			Log.i(TAG, "startRecord wait status2 "+threadStatus);
		}
	}

	/**
	 * Returns at once when not recording; otherwise the thread leaves its loop after the current
	 * read, and the wait allows up to 100 polls of Misc.Sleep(300). Saving comes after the wait,
	 * once recordedChunks is no longer being filled.
	 */
	public static void stopRecord() {
		if (!recording) return;
		recording = false;
		int trycount=100;
		while(threadStatus != 2 && trycount>0){
			Misc.Sleep(300);
			--trycount;
			Log.i(TAG, "stopRecord wait status "+threadStatus);
		}
		if( saveToFile ){
			saveRecording();
			recordedChunks.clear();
		}
		threadStatus = 0;
	}

	public static void initDecodeMode(){
		Log.w(TAG, "decodeModeInit " + getDecodeMode()+" "+bpsBase);
		NativeAudioDecode.decode_mode_init(getDecodeMode(), bpsBase);			
	}

	/**
	 * decodePcm treats a result of 1 as data received; decoded bytes land in buffer with their
	 * count in size[0].
	 */
	public static int decodeProc(short[] data,int len,byte[] buffer,int[] size){
		return NativeAudioDecode.decode_mode_proc(getDecodeMode(),data,len,buffer,size);
	}

	/**
	 * decodeModes {1,0} gives 0; file input sets the first entry to 3, giving 2.
	 */
	private static int getDecodeMode(){
		return decodeModes[0]-1;
	}


	private static class RecordThread extends Thread {
		/**
		 * Ten times the minimum recorder buffer; the same number sets the length of the sample
		 * array in shorts.
		 */
		int bfsize = 10*AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		public RecordThread() {
		}

		/**
		 * While the recorder stays uninitialized it is released and rebuilt after Misc.Sleep(500),
		 * for up to 10 constructions in all. The last one is returned even if still uninitialized;
		 * startRecording then throws and run catches it.
		 */
		AudioRecord createRecorder(){
			AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig,audioFormat, bfsize);
			int trycount=10;
			Log.i(TAG, "mAudioRecord.getState() "+record.getState());
			while(record.getState()==AudioRecord.STATE_UNINITIALIZED && trycount>0 ){
				--trycount;
				if(trycount>0){
					record.release();
					Misc.Sleep(500);
					Log.e(TAG, "new AudioRecord  trycount="+trycount);
					record = new AudioRecord(audioSource, sampleRate, channelConfig,audioFormat, bfsize);
				}
			}
			return record;
		}


		@Override
		public void run() {
			AudioRecord mAudioRecord = null;
			FileInputStream fis = null;
			try {
				// Stays 0 until the source is set up, so startRecord's second wait does not end
				// early.
				threadStatus = 0;
				// A file source fixes decode mode 2 and bps 1 before the decoder is initialized.
				if(	inputFile!=null){
					decodeModes[0]=3;
					bpsBase=1;
				}

				short[] audioData = new short[bfsize];
				int samples=0;
				initDecodeMode();
				if(	inputFile==null){
					try {
						mAudioRecord = createRecorder();
						mAudioRecord.startRecording();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				else{
					String filename=AudioFileUtil.buildFilePath("audio", inputFile);
					fis  = new FileInputStream(filename);
				}


				// Reported even when the recorder failed to start.
				threadStatus = 1;
				while (recording) {
					if(inputFile==null){
						samples = mAudioRecord.read(audioData, 0, audioData.length);
						// an error code, e.g. from a recorder that could not start: nothing more comes
						if(samples<0) break;
					}
					else {
						byte[] buf=new byte[audioData.length*2];
						int len=fis.read(buf,0,buf.length);
						if(len==-1) break;

						// little-endian 16-bit PCM
						for(int i=0;i<len;i+=2){
							// Bytes 0x34, 0x12 become the sample 0x1234.
							short d=( short )((buf[i+1]<<8)|(buf[i+0]&0x0ff));
							audioData[i/2]=d;
						}
						samples=len/2;
					}

					if(samples>0){
						// Each block gets its own array, because audioData is overwritten by the
						// next read while the copy may sit in recordedChunks or pcmQueue.
						short []data=new short[samples] ;
						System.arraycopy(audioData, 0, data, 0, samples);
						totalSamples += samples;
						if (saveToFile) {
							recordedChunks.add(data);
						}
						if (queuePcm) {
							AudioRecorder.pcmQueue.add(data);
							if (AudioRecorder.pcmQueue.size() > 100) {
								AudioRecorder.pcmQueue.clear();
							}
						}
						onPcmData(data);
					}
				}

				// The microphone path waits for RECORDSTATE_STOPPED before release; the file path
				// just closes the stream.
				if(inputFile==null){
					try {
						if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							mAudioRecord.stop();
							while(mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
								Log.w(TAG, " wait ! AudioRecord.RECORDSTATE_STOPPED ");
								Misc.Sleep(100);
							}
						} else {
							Log.w(TAG, "stop mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
						}
						mAudioRecord.release();
						mAudioRecord = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					fis.close();
				}
			} catch (Throwable e) {
				Log.e(TAG, e.toString());
			}
			// Set after the catch, so every run ends at 2, even after an error, which stopRecord
			// waits for.
			threadStatus=2;
		}

	}
	public static ConcurrentLinkedQueue<Byte> byteQueue=new ConcurrentLinkedQueue<Byte>();

	public static void onPcmData(short[] data){
			decodePcm(data);
	}

	/**
	 * A fresh 4096-byte output array per block; the decoder reports how many bytes it wrote in
	 * dlen[0], and those bytes are appended to byteQueue in order.
	 */
	private static void decodePcm(short[] data){
		int[] dlen=new int[1];
		dlen[0]=0;
		byte [] output=new byte[4096];
		int r=decodeProc(data, data.length, output,dlen);
		if(r==1){
			dataReceived=true;
		}
		if( dlen[0]>0){
			for(int i=0;i<dlen[0];i++) byteQueue.add(output[i]);
			Log.d(TAG,"recv data1:"+dlen[0]);
		}
	}

	/**
	 * Flattens the kept blocks into bytes, low byte first, so the sample 0x1234 becomes 0x34,
	 * 0x12, the order the file reader expects. The name is the timestamp, a dash and fileTag under
	 * the "audio" folder; saveWaveFile adds the extension.
	 */
	private static  void saveRecording() {

		int total = 0;
		int slen = recordedChunks.size();
		for (int i = 0; i < slen; i++) {
			total += recordedChunks.get(i).length;
		}

		byte[] outData = new byte[total * 2];
		int pos = 0;
		if (slen != recordedChunks.size())
			Log.w(TAG, "save error");
		for (int i = 0; i < slen; i++) {
			short[] sd = recordedChunks.get(i);
			for (int j = 0; j < sd.length; j++) {
				outData[pos + 1] = (byte) ((sd[j] >> 8) & 0xFF);
				outData[pos] = (byte) (sd[j] & 0xFF);
				pos += 2;
			}
		}

		AudioFileUtil.saveWaveFile(AudioFileUtil.buildFilePath("audio", AudioFileUtil.getTimestamp("yyyyMMddHHmmss")+"-"+fileTag),
				outData, sampleRate);

	}


}
