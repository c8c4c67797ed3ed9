/*
 * Carries CommChannel traffic over audio. AudioPlayer plays outgoing bytes as sound, and
 * AudioRecorder decodes incoming sound into a byteQueue that read, available and clear drain. init
 * must run first. connect parses a key/value connect string, copies its settings into static
 * fields of both classes, starts recording and then powers the player on, so those settings are
 * shared by every instance.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.AudioPlayer;
import com.mf.mpos.audio.AudioRecorder;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class AudioCommChannel implements CommChannel {
	private String TAG = "CommAudio";

	/**
	 * Sets the first two decoder flags to 1 and 0, or to 1 and 1 for one specific Build.MODEL
	 * value; cfg[2] is not touched and stays 0 in a fresh array.
	 */
	private void  configureDefaults(int[] cfg){
		String model = Build.MODEL;
		cfg[0]=1;
		cfg[1]=0;
		if ("HUAWEI G750-T01".equals(model)) {
            cfg[0]=1;
            cfg[1]=1;
        }
	}
	
	public static Map<String,String> parseConnectInfo(String info){
		return ModelConnectInfo.connectparse(info);
	}
	
    @Override
	public void init(Context context) {
		AudioPlayer.init(context);
	}
    
    @Override
	public void close() {
    	stop();
		AudioPlayer.release();
	}
    
	@Override
	public boolean isConnected() {
		return AudioPlayer.isPowerOn();
	}

	@Override
	public boolean connect(String audio) {
		// A powered player returns true at once, so a new connect string takes effect only after
		// stop has cleared the power flag.
		if (AudioPlayer.isPowerOn()) {
			Log.w(TAG, "connect    MfAudioTrack.isconnect()");
			return true;
		}
		boolean audiosave=false;
		int setBpsBase=0;
		Map<String,String> dict=parseConnectInfo(audio);	
		
        if (dict.containsKey("audiosave")){
        	audiosave=dict.get("audiosave").equals("1");
        	if (audiosave){
		 		int [] addressvalue=ModelConnectInfo.AddressToValue(audio);
		 		String ss="";
		 		for(int nn=0;nn<addressvalue.length;nn++)
		 		{
		 			if (nn!=0) ss=ss+"-";
		 			ss=ss+addressvalue[nn];
		 		}
        	}
        	       		
		}
		 
        if (dict.containsKey("setBpsBase")){
        	int d= Integer.parseInt(dict.get("setBpsBase"));
        	// Only 0 or 1 is accepted, and anything else leaves the base at 0. Here and for every
        	// numeric key below, a non-numeric value makes Integer.parseInt throw out of connect.
        	if (d>=0&&d<=1) setBpsBase=d;
		}			
        // These three keys overwrite only when present, so an absent key keeps whatever an earlier
        // connect set; chunk size, audio source and send mode are instead reset to defaults when
        // absent.
        if (dict.containsKey("sendleading"))AudioPlayer.preambleLoops=Integer.parseInt(dict.get("sendleading"));
        
        if (dict.containsKey("sendleading2"))AudioPlayer.tailLoops=Integer.parseInt(dict.get("sendleading2")); 
        
		if (dict.containsKey("nMaxVolume"))AudioPlayer.volumePercent=Integer.parseInt(dict.get("nMaxVolume"));  
		
		if (dict.containsKey("nsendpacksize"))AudioPlayer.chunkSize=Integer.parseInt(dict.get("nsendpacksize")); 
		else AudioPlayer.chunkSize=0;
		
		int[] cfg=new int[3];
		configureDefaults(cfg);
		if (dict.containsKey("dflag0"))cfg[0]=Integer.parseInt(dict.get("dflag0")); 
		
		if (dict.containsKey("dflag1"))cfg[1]=Integer.parseInt(dict.get("dflag1")); 
				
		if (dict.containsKey("audioSource")){
			AudioRecorder.audioSource=Integer.parseInt(dict.get("audioSource"));
		}
		else AudioRecorder.audioSource=MediaRecorder.AudioSource.MIC;
		
		if (dict.containsKey("sendmode")){
			AudioPlayer.powerOnMode=Integer.parseInt(dict.get("sendmode"));
		}
		else AudioPlayer.powerOnMode=0;

		AudioRecorder.setDecodeModes(cfg);

		AudioRecorder.setBpsBase(setBpsBase);		
		AudioRecorder.startRecord(audiosave,false);

		AudioPlayer.powerOn();

		// An interrupt during the 100 ms wait is printed and otherwise ignored; the result is the
		// power state after the wait.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return AudioPlayer.isPowerOn();
	}
	
	@Override
	public void stop(){
		AudioRecorder.stopRecord();
		AudioPlayer.powerOn=false;
	}

	@Override
	public int write(byte[] data, int offset, int count) {
		// Copies count bytes from offset into a new array and returns count whatever play does.
		AudioRecorder.dataReceived = false;
		byte[] buff = new byte[count];
        for(int i=0; i<count; i++ ){
        	buff[i] = data[offset+i];
        }
        AudioPlayer.play(buff);
        return count;
	}

	@Override
	public int available() {
		return AudioRecorder.byteQueue.size();
	}

	@Override
	public int read(byte[] buffer, int bufferOffset, int length) {
		int count = 0;
		// Can return fewer than length bytes, or 0 when the queue is empty.
		while (count < length && !AudioRecorder.byteQueue.isEmpty()) {
			buffer[count+bufferOffset] = AudioRecorder.byteQueue.poll();
	    	count++;
		}
       
		return count;
	}

	@Override
	public void clear() {
		while (available() > 0) {
			byte[] b = new byte[1024];
			read(b, 0, b.length);
		}
	}

}
