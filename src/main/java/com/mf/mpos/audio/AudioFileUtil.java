/*
 * Static helpers for hex logging, saving recorded sample bytes, building storage paths, and
 * bounded byte copies and string decoding. init must run first so that buildFilePath has a
 * fallback folder when no external storage is mounted. Recordings reach disk through buildFilePath
 * for the location and saveWaveFile for the write. copyBytesRange clamps each copy to what both
 * arrays can hold, and the range and string helpers build on it, so short input gives shorter or
 * zero-filled results.
 */
package com.mf.mpos.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AudioFileUtil {

	private static String filesDirPath;
	private static Context appContext;

	/**
	 * Keeps only the low byte of each sample, so 0x1234 logs as 34; len must not exceed bs.length.
	 */
	public static void logHex(String TAG,String title,short [] bs,int len){
		byte [] nb=new byte[len];
		for(int i=0;i<len;i++){
			nb[i] = (byte) (bs[i]);
		}
		logHexBytes(TAG,title,nb,len);
	}
	/**
	 * Masks with 0xFF so negative bytes print unsigned, then pads to two digits: -1 gives "FF" and
	 * 5 gives "05".
	 */
	static public  String toHex(byte v){
		String s = Integer.toHexString(v & 0xFF).toUpperCase();
		if (s.length() == 1)
			return "0" + s;
		else
			return s;
	}

	/**
	 * Logs the title, then the bytes as space-separated two-digit hex, sixteen to a line; a last
	 * line holds the remainder, which is empty when len is a multiple of 16.
	 */
	static public void logHexBytes(String TAG,String title,byte [] bs,int len){
		String sbuffer = "";
		Log.d( TAG,  title);
		int width = 16;
		for(int i=0;i<len;i++){
			byte b=bs[i];
			int value = b>=0?b:b+256;//-1 -> 255
			String s = Integer.toHexString(value).toUpperCase();
			if ( value<16 ) s="0"+s; 
			sbuffer += s+ " " ;
			// one log line per 16 bytes
			if (i % width == (width-1)) {
				Log.d( TAG,  sbuffer);
				sbuffer = "";
			}
		}
		if (sbuffer != null) {
			Log.d( TAG,  sbuffer);
		}

	}

	/**
	 * Writes the 44-byte RIFF/WAVE header for 16-bit PCM, with every multi-byte field
	 * little-endian: a rate of 44100 (0xAC44) stores 0x44 in header[24] and 0xAC in header[25].
	 * totalDataLen is passed as totalAudioLen + 36, the header bytes after the size field plus the
	 * data. byteRate is written as given, not derived here. A write failure is only printed, so
	 * the caller cannot see a partial header.
	 */
	public static void writeWavHeader(FileOutputStream fos, long totalAudioLen,  
			  long totalDataLen, long longSampleRate,int channels, long byteRate){ 
		byte[] header = new byte[44]; 
		header[0] = 'R'; // RIFF 
		header[1] = 'I'; 
		header[2] = 'F'; 
		header[3] = 'F'; 
		header[4] = (byte) (totalDataLen & 0xff); // total file size - 8 
		header[5] = (byte) ((totalDataLen >> 8) & 0xff); // RIFF chunk size 
		header[6] = (byte) ((totalDataLen >> 16) & 0xff); 
		header[7] = (byte) ((totalDataLen >> 24) & 0xff); 
		header[8] = 'W'; // WAVE tag 
		header[9] = 'A'; 
		header[10] = 'V'; 
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' sub-chunk 
		header[13] = 'm'; 
		header[14] = 't'; 
		header[15] = ' '; 
		header[16] = 16; // fmt chunk size (16 bytes) 
		header[17] = 0; 
		header[18] = 0; 
		header[19] = 0; 
		header[20] = 1; // PCM (uncompressed) 
		header[21] = 0; 
		header[22] = (byte) channels; // 1 or 2 channels 
		header[23] = 0; 
		header[24] = (byte) (longSampleRate & 0xff); // sample rate 
		header[25] = (byte) ((longSampleRate >> 8) & 0xff); 
		header[26] = (byte) ((longSampleRate >> 16) & 0xff); 
		header[27] = (byte) ((longSampleRate >> 24) & 0xff); 
		header[28] = (byte) (byteRate & 0xff); 			// byte rate = (Sample Rate * BitsPerSample * TotalChannel) / 8
		header[29] = (byte) ((byteRate >> 8) & 0xff); 
		header[30] = (byte) ((byteRate >> 16) & 0xff); 
		header[31] = (byte) ((byteRate >> 24) & 0xff); 
		header[32] = (byte) (channels * 2); 			// block align: channels times 2 bytes a sample
		header[33] = 0; 						
		header[34] = 16; 	// bits per sample
		header[35] = 0; 
		header[36] = 'd'; 	// 'data' sub-chunk 
		header[37] = 'a'; 
		header[38] = 't'; 
		header[39] = 'a'; 
		header[40] = (byte) (totalAudioLen & 0xff); // total_audio_data_size
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff); // total_audio_data_len 
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff); 
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff); 
		try {  
			fos.write(header, 0, header.length); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
	}
	
	/**
	 * Sizes the buffer from available() and reads once. Returns null when the file cannot be
	 * opened or read.
	 */
	static public byte[] readFileBytes(String filename) {
		FileInputStream fis = null;
		byte[] buffer = null;
		try {
			fis = new FileInputStream(filename);
			buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			buffer = null;
			try {
				fis.close();
			} catch (IOException e2) {
			}
		}

		return buffer;
	}

	/**
	 * Because waveformat is fixed to false, the name gets ".xnv" and data is written as it is,
	 * with no header in front.
	 */
	static public void saveWaveFile( String filename ,byte[] data, int smapleRate){
		FileOutputStream out = null;
		String waveName = filename;
		boolean waveformat=false;
		int smapleSize=16;
		int channel=1;
		long totalAudioLen = 0L;        //測?的PCM大小
		long totalDataLen = totalAudioLen + 36;		
		long longSampleRate = 1000;        //PCM的取樣?率
		long byteRate = ( smapleSize*longSampleRate *channel )/8 ;
		// Empty data returns before any file is opened, so no empty file is created.
		if(data.length==0) return; 
		if(waveformat){
			waveName+=".wav";
		}else{
			waveName+=".xnv";
		}
		
		try {
			// append is false, so an existing file of that name is truncated and replaced.
			out = new FileOutputStream( waveName,false);
			totalAudioLen=data.length;
			totalDataLen = totalAudioLen + 36;		
			if(data.length==0)
				totalDataLen=0;	
			Log.w("MfAudioMisc", "saveWaveFile:"+waveName+" "+data.length);
			if(waveformat)	writeWavHeader(out,totalAudioLen,totalDataLen,longSampleRate,channel,byteRate);
			out.write(data);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				out.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * filesDirPath stays null until this runs, and buildFilePath falls back to it when external
	 * storage is not mounted; the stored path ends with a separator.
	 */
	public static void init(Context context) {
		appContext=context.getApplicationContext();
		filesDirPath=context.getFilesDir().getAbsolutePath()+"/";
	}

	public static String getFilesDirPath(){
		return filesDirPath;
	}

	/**
	 * Builds root/dir/filename, where root is external storage when mounted and the app files
	 * folder otherwise; an empty dir skips the subfolder. For dir "audio" and filename "x" the
	 * result is root + "/audio/x". mkdir creates one level only and a failure is just logged, so
	 * the returned path can point into a folder that does not exist.
	 */
	public static String buildFilePath(String dir, String filename) {
		String ret = null;
		String path = null;
		// 先判斷是不是有SD卡存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			// 獲取SD卡的根目錄
			path = Environment.getExternalStorageDirectory().toString();
		} else {
			path = filesDirPath;
		}

		if (dir.length()>0){
			path = path +File.separator+ dir;
		}

		File file=new File(path);
		if(!file.exists()){
			if(file.mkdir()==false){
				Log.v("MfAudioMisc", "file.mkdir error "+path);
			}
		}

		// 合補成檔案路徑
		ret = path +File.separator+ filename;

		return ret;
	}
	

	/**
	 * Formats the current local time with the given SimpleDateFormat pattern; "yyyyMMddHHmmss"
	 * yields 14 digits, which saveRecording uses as a file name prefix. An invalid pattern throws
	 * IllegalArgumentException from the constructor.
	 */
	public static String getTimestamp(String pattern) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Calendar calendar = Calendar.getInstance();
		String currentTime = dateFormat.format(new Date(calendar.getTimeInMillis()));
		return currentTime;
	}

	
	/**
	 * An interrupt ends the sleep early and is only printed; the thread's interrupt flag stays
	 * cleared afterwards.
	 */
	public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Returns true when anything already exists at path, even a plain file, and otherwise whether
	 * mkdir made the folder; parent folders are not created.
	 */
	public static boolean  ensureDir(String path){
		File file=new File(path);
		if(!file.exists()){
			if(file.mkdir()==false){
				return false;
			}
		}
		return true;
	}
	
	public static int copyBytes(byte[] dstdata,byte []srcdata,int len){
		 return copyBytesRange(dstdata, 0, srcdata, 0, len);
	}
	/**
	 * Copies from srcdata[soff] into dstdata[doff], cutting len down to the room left in either
	 * array, and returns that count: dst length 10, doff 8 and len 5 give 2. Exceptions such as
	 * from a null array are printed, not thrown.
	 */
	public static int copyBytesRange(byte[] dstdata,int doff, byte []srcdata,int soff,int len){
		int rlen=len;
		try { 
			if(rlen>(dstdata.length-doff)){
				rlen=dstdata.length-doff;
			}
			if(rlen>(srcdata.length-soff)){
				rlen=srcdata.length-soff;
			}
			for(int i=0;i<rlen;i++){
				dstdata[i+doff]=srcdata[i+soff];
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return rlen;

	} 
	@SuppressLint("DefaultLocale")
	public static byte[] copyFrom(byte bs[], int offset) {
		// offset must be at most bs.length, or the length goes negative and the allocation in
		// copyRange throws.
		return copyRange(bs, offset, bs.length - offset);
	}
	/**
	 * Always returns len bytes; when srcData holds fewer than soff + len, the tail stays zero. A
	 * 4-byte srcData with soff 2 and len 5 gives the last two source bytes and then three zeros.
	 */
	public static byte[] copyRange(byte[] srcData,int soff,int len) {
		byte[] dstData = new byte[len];
		copyBytesRange(dstData, 0, srcData, soff, len);
		return dstData;
	}

	/**
	 * Returns "" for a non-positive length or an unknown charset name; a range past the end of bs
	 * is zero-padded by copyRange before decoding.
	 */
	public static String decodeString(byte []bs,int offset, int length, String charset) {
		String result = "";
		if( length<=0 ) return result;
		byte [] tbs=copyRange(bs, offset, length);
		try {
			result= new String(tbs, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Decodes as UTF-8 up to the first zero byte, or the whole array when there is none: {0x41,
	 * 0x42, 0, 0x43} gives "AB".
	 */
	public static String decodeNullTerminated(byte [] bs){
		int i=0;
		while ((i<bs.length) && (bs[i] != 0)){
			i++;
		}
		if(i>=bs.length) i=bs.length;
		
		return decodeString(bs, 0, i,"UTF8");
	}


}
