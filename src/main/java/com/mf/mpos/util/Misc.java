/*
 * Static helpers for a payment terminal layer that works on raw byte buffers. They cover C-style
 * memory routines with offsets, conversions between hex-digit strings and packed bytes, big-endian
 * and BCD integer conversions, GBK-based text encoding, BER-style TLV packing and parsing into
 * EmvTlvData, two-byte BCD length-prefixed ("LLxx") framing, amount formatting and file copying.
 * StrToBytes(String) encodes with the mutable charsetName field, which many helpers pass through,
 * while BytesToStr decodes with a fixed GBK. TLV parsing is always tlvParseTag followed by
 * tlvParseData, and callers advance their offset by the tag length, then the header length, then
 * dataLen. Many helpers print exceptions and carry on instead of throwing.
 */
package com.mf.mpos.util;

import android.annotation.SuppressLint;
import android.media.SoundPool;
import android.util.Log;

import com.mf.mpos.pub.EmvTlvData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class Misc {
	private static String LOG_TAG = "pub.misc";

	
	
	
	/**
	 * Formats the number as decimal text, then pads it like the String overload.
	 */
	public static String fillstr(int addstr,String fillstr,int length,int flag){
		return fillstr(String.valueOf(addstr),fillstr,length,flag);
	}
	
	public static String fillstr (long addstr,String fillstr,int length,int flag){
		return fillstr(String.valueOf(addstr),fillstr,length,flag);
	}
	
	
	/**
	 * Prepends fillstr when flag is 0, and appends it for any other flag, until the encoded byte
	 * length reaches length. For example, ("42","0",5,0) gives "00042". Length is counted in bytes
	 * of charsetName, not in characters. With a multi-byte fill the result can overshoot length,
	 * because the loop stops only once len is at or past it.
	 */
	public static String fillstr (String in,String fillstr,int length,int flag){
		int len = StrToBytes(in).length;
		int fillc = StrToBytes(fillstr).length;
		 while(len<length)
		 {
			if (flag == 0)	
				in=fillstr+in;
			else
				in=in+fillstr;
			// len grows by the fill's byte count instead of re-encoding the whole string on each
			// pass.
			len+=fillc;
		 }
		 return in;
	}
	
	public static void memset(byte[] in,int asc,int length){
		memset(in,0,asc,length);
	}
	
	/**
	 * Writes the low byte of ascend into length slots starting at ioffset. An index error is
	 * printed, and the slots already written keep their new value.
	 */
	public static void memset(byte[] in,int ioffset,int ascend,int length){
		try{
		int i=0;
		while(i<length){
			in[i+ioffset]= (byte) (ascend&0xFF);
			i++;
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public static int memcpy(byte[] dest,byte[] src,int length){
		return memcpy(dest,0,src,0,length);
		
	}
	
	
	/**
	 * Copies from the second array into the first, as C's memcpy does. The count is clamped to the
	 * room left in both arrays, and the clamped count is returned.
	 */
	public static int memcpy(byte[] dest,int destOffset,byte[] src,int srcOffset,int length){
		try{
		// Example: dest length 8, destOffset 6, length 4 clamps to 2. If an offset makes an index
		// fail, the exception is printed and the clamped length is still returned.
		if(length>dest.length-destOffset){
			length=dest.length-destOffset;
		}
		if(length>src.length-srcOffset){
			length=src.length-srcOffset;
		}
		
		for(int i=0;i<length;i++){
			dest[i+destOffset]=src[i+srcOffset];
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return length;
	}
	
	public static int memcpy(byte[] dest,int destOffset,String src,int length){
		return memcpy(dest,destOffset,StrToBytes(src),0,length);
		
	}
	
	
	public static int memcmp(byte[] src,byte[] des,int length){
		return memcmp(src,0,des,0,length);
		
	}
	
	/**
	 * Compares signed Java bytes, so 0x80 sorts below 0x7F. Returns 1 or -1 at the first differing
	 * byte, and 0 when length bytes match.
	 */
	public static int memcmp(byte[] src,int startIndex,byte[] des,int offset ,int length) {
		try{
		int i=0;
		while(i<length){
			if(src[i+startIndex]>des[i+offset]){
				return 1;
			}else if(src[i+startIndex]<des[i+offset]){
				return -1;
			}
			i++;
		  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return 0;
	}
	
	public static int memcmp(byte[] src,int startIndex,String des,int length){
		return memcmp(src,startIndex,StrToBytes(des),0,length);
		
	}
	
	
	/**
	 * Delegates to memcpy, with the same clamping.
	 */
	public static void memmove(byte[]des,int desoffset,byte[]src,int soffset,int len){
		memcpy(des,desoffset,src,soffset,len);
	}
	
	
	/**
	 * Null input gives ""; otherwise every byte becomes two uppercase hex digits.
	 */
	public static String hex2asc(byte[] in)
	{	if(in==null) return "";
		return hex2asc(in,in.length*2,0);
	}
	
	/**
	 * Formats the first (outlen+1)/2 bytes as uppercase hex, then keeps outlen digits. For odd
	 * outlen, flag 1 drops the leading digit and other flags drop the trailing one. For example,
	 * {0x12,0x34} with outlen 3 gives "234" under flag 1 and "123" otherwise.
	 */
	public static String hex2asc(byte[] in,int outlen,int flag)
	{
		String outhex="";
		String hexs="";
		int len;
		int count = (outlen+1)/2;
		for(int i=0;i<count;i++){			
				len = in[i]&0x000000ff;
				hexs = "";
				hexs += Integer.toHexString(len).toUpperCase();	
				if(hexs.length()==1)
					outhex = outhex + "0" + hexs;
				else
					outhex = outhex + hexs;
		}
		
		int index = 0;
		if((outlen & 0x01) == 1 && flag == 1)
			index = 1;
		
		outhex = StrSubString(outhex,index,index+outlen);
		
		return outhex;
	}
	
	/**
	 * Strips at most one trailing 'F'; for example, "1234F" becomes "1234" and "12FF" becomes
	 * "12F".
	 */
	public static String removef(String str){
		if(  str.endsWith("F")  )
		{
			str = StrSubString(str, 0, str.length()-1);
		}
		return str;
	}
	
	public static String hex2asc(byte[] in,int outlen,int flag,boolean bEraseF)
	{	
		String str = hex2asc( in,outlen, flag);
		if( bEraseF )
		{
			str = removef(str);
		}
		return str;
	}
	
	/**
	 * The slice is outlen bytes long, and only its first (outlen+1)/2 bytes are formatted.
	 */
	public static String hex2asc(byte[] in,int ioffset,int outlen,int flag)
	{
		return hex2asc(getByteArray(in, ioffset, outlen),outlen,flag);
	}
	
	public static int hex2asc(byte[] in,int ioffset,int outlen,int flag,byte[] out,int ooffset)
	{
		return hex2asc(getByteArray(in, ioffset, outlen),outlen,flag,out,ooffset);
	} 

	/**
	 * Writes the hex digits as character bytes into asc at offset and returns the digit count. An
	 * empty digit string makes StrToBytes return null, giving -1.
	 */
	public static int hex2asc(byte[] hex,int ilen,int flag,byte[] asc,int offset){
		byte[] t = StrToBytes(hex2asc(hex,ilen,flag));
		if(t!=null){
		memcpy(asc,offset,t,0,t.length);
			return t.length;	
		}else{
			return -1;
		}
	}
	
	
	/**
	 * Packs the digits of asc into hex at hoffset and returns the number of packed bytes.
	 */
	public static int asc2hex(byte[] hex,int hoffset,String asc,int len,int flag){
		byte[] t;
		t = asc2hex(asc,len,flag);
		memcpy(hex,hoffset,t,0,t.length);
		return t.length;
	}
	
	/**
	 * The second argument serves as the digit count and the last as the pad flag of
	 * asc2hex(String,int,int). The packed bytes land at the start of asc, and ioffset is returned.
	 */
	public static int asc2hex(byte[]hex,int ioffset,byte[] asc,int offset){
		byte[] t = asc2hex(BytesToStr(hex),ioffset,offset);
		memcpy(asc,0,t,0,t.length);
		return ioffset;
	}
	
	/**
	 * Reads hlen characters of hex from hoffset and packs them using offset as the pad flag. The
	 * bytes are written at the start of asc, and hlen is returned.
	 */
	public static int asc2hex(byte[]hex,int hoffset,int hlen,byte[] asc,int offset){
		byte[] t = asc2hex(BytesToStr(hex,hoffset,hlen),hlen,offset);
		memcpy(asc,0,t,0,t.length);
		return hlen;
	}
	
	public static byte[] asc2hex(String asc,int offset,int len,int flag){
		 return asc2hex(StrSubString(asc,offset,offset+len),len,flag);
	}
	
	
	public static byte[] asc2hex(String ss)
	{
		return asc2hex(ss,ss.length(),0);
	}
	/**
	 * An odd digit count gets one '0' added: in front for flag 1 ("123" gives 0x01 0x23), at the
	 * end otherwise ("123" gives 0x12 0x30). The result holds (inlen+1)/2 bytes.
	 */
	public static byte[] asc2hex(String ss,int inlen,int flag)
	{
		if((inlen%2) == 1){
			if(flag == 1){
				ss = "0"+ss;
			}else{
				ss = ss + "0";
			}
		}
		
		byte[] result= new byte[(((inlen+1)/2)*2)/2];
		for(int i=0;i<ss.length();i+=2) {
			try{
				// The "0x" prefix makes Integer.decode read the pair as hex. A non-hex pair
				// throws, is logged, and leaves that byte zero.
				result[i/2]=(byte) Integer.decode("0x"+StrSubString(ss,i, i+2)).intValue();
			}catch(Exception ex){
				Log.v("error", "asc2hex error"); 
			}
			
		}
		return result;
	}
	
	/**
	 * Packs the decimal digits of num as BCD into len bytes. With flag 1 the digits are
	 * left-padded with zeros, so (37,2,1) becomes "0037" and then {0x00,0x37}.
	 */
	public static byte[] int2hex(int num,int len,int flag){
		String numStr = String.valueOf(num);
		int len2= len*2;
		if(numStr.length()<len2){
			if(flag==0){
				for(int i=0;i<len2-numStr.length();i++){
					numStr=numStr+"0";
				}
			}else{
				numStr = String.format("%0"+len2+"d",num); 
			}
		}
		return asc2hex(numStr,len*2,flag);
	}
	
	
	/**
	 * Narrows each int to its low eight bits before logging.
	 */
	public static void traceHex(String tag, String msg, int[] b, int limit)  
	{  
		byte[] newB= new byte[limit];
		for(int i=0;i<limit;i++)
			newB[i] = (byte)b[i];	
		traceHex(tag, msg, newB, limit);
	}
	
	public static void traceHex(String tag, String msg, byte[] b)  
	{  
		traceHex(tag, msg, b, b.length);  
	} 
	
	/**
	 * Logs msg followed by the first limit bytes as uppercase hex pairs without separators, at
	 * info level.
	 */
	public static void traceHex(String tag, String msg, byte[] b, int limit) 
	{
		String strOut = msg + " ";
		for (int i=0; i < limit ; i++) {
			int intVal = b[i];
			// Adding 256 maps a signed byte to 0..255, so 0xFF prints as "FF".
			if (intVal < 0) intVal = intVal + 256;
				String str = Integer.toHexString(intVal);
      			str = str.toUpperCase();
      			if (intVal < 16) str = "0" + str;
      			strOut = strOut + str;
   	       }
	    if (strOut != null) { 
		   Log.i(tag, strOut);
	    }
    }  

	
	@SuppressLint("DefaultLocale")
	public static byte[] getByteArray(byte[] ba,int offset){
		return getByteArray(ba,offset,ba.length-offset);
	}
	
	/**
	 * memcpy clamps to what ba holds, so bytes past its end stay zero. For example, ba of length 4
	 * with offset 2 and len 4 gives two copied bytes and two zeros.
	 */
	public static byte[] getByteArray(byte[] ba,int offset,int len){
		byte[] output = new byte[len];
		memcpy(output,0,ba,offset,len);
		return output;
	}
	
	/**
	 * Dispatches on the simple class name: a String is returned as is, byte[] is decoded as GBK,
	 * and Integer or Long become decimal text. null and every other type give "".
	 */
	public static String ObjectToString(Object obj)
	{
		String out = "";
		String obType ;
		if(obj!=null){
			obType = obj.getClass().getSimpleName();
			if(obType.compareTo("String")==0)
			{
				out = (String)obj;
			}else if( obType.compareTo("byte[]")==0 )
			{
				 out = BytesToStr((byte[])obj);
			}else if( obType.compareTo("Integer")==0 )
			{
				out = ((Integer)obj).toString();
			}else if( obType.compareTo("Long")==0 )
			{
				out = ((Long)obj).toString();
			}
		}
		 return out;
	}
	
	
	/**
	 * A String becomes GBK bytes, a byte[] is returned as the same array, and an Integer becomes
	 * four big-endian bytes. Long, null and other types give an empty array.
	 */
	public static byte[] ObjectToBytes(Object obj)
	{		
		 String obType ;
		 byte[] out = new byte[0];
		 if(obj!=null){
			obType = obj.getClass().getSimpleName();
			if(obType.compareTo("String")==0)
			{
				String outStr  = (String)obj;
				try {
					out = outStr.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if( obType.compareTo("byte[]")==0 )
			{
				out = (byte[])obj;
			}else if( obType.compareTo("Integer")==0 )
			{
				Integer outInt = (Integer)obj;
				out = new byte[4];
				Int2ToByte(outInt, out, 0, 4);
			}
		 }
		 
		 return out;
	}
	
	/**
	 * Writes len bytes, most significant first. For example, 0x01020304 with len 4 gives 01 02 03
	 * 04 for a non-negative num.
	 */
	public static void Int2ToByte(int num,byte[] out,int offset,int len){
		byte[] output = new byte[len];
		for(int i=0;i<len;i++){
			output[len-i-1] = (byte)(num % 256);
			num = num/256;
		}
		memcpy(out,offset, output,0,len);
	}
	
	/**
	 * Same digit split as Int2ToByte, but the least significant byte is written first.
	 */
	public static void Int2ToByteLittleEndian(int num,byte[] out,int offset,int len){
		byte[] output = new byte[len];
		for(int i=0;i<len;i++){
			output[i] = (byte)(num % 256);
			num = num/256;
		}
		memcpy(out,offset, output,0,len);
		
		
	}
	
	/**
	 * Reads len bytes as an unsigned big-endian number, so {0x01,0x00} gives 256. More than four
	 * bytes overflow the int.
	 */
	public static int BytesToInt(byte[] out,int offset,int len){
		
		int result = 0;
		for(int i=0;i<len;i++){
			int num = out[offset+i];
			if(num<0){
				num = 256+num;
			}
			result= result*256+num;
		}
		return result;
	}	
	/**
	 * Decodes as UTF-8 up to the first zero byte, or the whole array if none is present.
	 */
	public static String BytesToStrByJni(byte[] in){
		int ln = 0;
		for(;ln<in.length && in[ln]!=0;ln++);
		if(ln>=in.length){
			ln = in.length;
		}
		return BytesToStr(in, 0, ln,"UTF8");
		
	}
	/**
	 * Same zero-terminated reading within offset..offset+inlen, decoded as GBK.
	 */
	public static String BytesToStrByJniGBK(byte[] in,int offset,int inlen)
	{
		int ln = 0;
		for(;ln<inlen && in[offset+ln]!=0;ln++);
		if(ln>=inlen){
			ln = inlen;
		}
		return BytesToStr(in, offset, ln,"GBK");
	}
	
	public static String BytesToStr(byte[] in){
		if(in==null) return "";
		return BytesToStr(in,0,in.length);
	}
	
	/**
	 * A non-positive length gives "", and an unsupported charset prints the error and also gives
	 * "". Bytes past the end of in are read as zeros via getByteArray.
	 */
	public static String BytesToStr(byte[] in, int ioffset, int inlen,String nations)
	{
		 String out = "";
		 if( inlen <=0 )
		 {
			 return out;
		 }
		 
		 byte[] data = getByteArray(in,ioffset,inlen);
		
		 try {
			out = new String(data,nations);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 
		 return out;
			 
	 }
	
	public static String BytesToStr(byte[] in, int ioffset, int inlen)
	 {
		 return BytesToStr(in,ioffset,inlen,"GBK");
	 }
	
	 /**
	  * Formats the current time using the caller's SimpleDateFormat pattern and the default time
	  * zone.
	  */
	 public static String get_date_time(String format)
	{
		 SimpleDateFormat sdf = new SimpleDateFormat(format);
		 Calendar cal = Calendar.getInstance();
		 return sdf.format( new java.sql.Date( cal.getTimeInMillis() ) );
	}
	 
	public static int byteToInt(byte b)
	{
		int val = b;
		if(val<0)
			val += 256;
		
		return val;
	}
	
	/**
	 * Each byte supplies two decimal digits, high nibble first, so {0x12,0x34} with ilen 2 gives
	 * 1234. null or a non-positive length gives 0.
	 */
	public static long Ex_BcdtoUint64(byte[] bcd, int ilen)
	 {
		long ulVal=0L;
		
		int i;
		
		if((bcd==null)||(ilen<=0))
			return ulVal;
		
		for(i=0;i<ilen;i++)
		{
			ulVal = 10*ulVal + byteToInt(bcd[i])/16;
			ulVal = 10*ulVal + byteToInt(bcd[i])%16;
		}
		
		return ulVal;
	} 
	 
	/**
	 * Turns a six-character YYMMDD string into 20YY/MM/DD; any other length gives "".
	 */
	public static String Ex_ConvertDate(String date)
	{
		String sDate = "";
		
		if(date.length() != 6)
		{
			return sDate;
		}
		
		sDate += "20";
		
		sDate += StrSubString(date,0,2);
		
		sDate += "/";
		
		sDate += StrSubString(date,2,4);
		
		sDate += "/";
		
		sDate += StrSubString(date,4,6);
		
		return sDate;
	}
	 
	/**
	 * Turns a six-character HHMMSS string into HH:MM:SS; any other length gives "".
	 */
	public static String Ex_ConvertTime(String time)
	{
		String sTime = "";
		
		if(time.length() != 6)
		{
			return sTime;
		}
		
		sTime += StrSubString(time,0,2);
		
		sTime += ":";
		
		sTime += StrSubString(time,2,4);
		
		sTime += ":";
		
		sTime += StrSubString(time,4,6);
		
		return sTime;
	}
	
	/**
	 * Zeroes the first 13 bytes, then copies the decimal digits of ln. Up to 12 digits therefore
	 * keep a zero terminator.
	 */
	public static void Ex_Str_LongToChar12(byte[] out,long ln)
	{
		String str = String.valueOf(ln);
		byte[] data = StrToBytes(str);
		memset(out,0,13);
		memcpy(out,data,data.length);
	}
	
	
	private static int ic_card_init = 0;
	private static int card_index = 0;
	
	/**
	 * Calls targetValue.equals on each entry, so null entries in the array never match.
	 */
	public static boolean contains(String[] strarr,String targetValue){
		int i;
		for(i=0;i<strarr.length;i++){
			if(targetValue.equals(strarr[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An interruption is printed and the method returns early instead of rethrowing.
	 */
	public static void Sleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Zero-pads to the next multiple of 8: 13 bytes become 16, 16 stay 16, and an empty array
	 * stays empty.
	 */
	public static byte[] getBytesFill8(byte[] Data){
		int length = (Data.length+7)/8*8;
		byte[] output = new byte[length];
		memset(output,0,output.length);
		memcpy(output,Data,output.length);
		return output;
		
	}
	
	/**
	 * XORs source into dest in place without clamping, so both ranges must hold length bytes.
	 */
	public static void XorBytes(byte[] dest,int doffset,byte[] source,int soffset,int length){

		for(int i=0;i<length;i++){
			dest[doffset+i] = (byte) (dest[doffset+i]^source[soffset+i]);
		}
	}
	
	/**
	 * Returns the GBK bytes with a trailing zero byte. If the encoding fails, the single zero byte
	 * is returned.
	 */
	public static byte[]  StrToJniBytes(String data){
		byte[] output = new byte[1];
		output[0] = 0;
		try {
			byte[] temp = data.getBytes("GBK");
			output = new byte[temp.length+1];
			memset(output,0,output.length);
			memcpy(output,temp,temp.length);
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Public and mutable; StrToBytes(String) encodes with it, and so does every helper that passes
	 * strings through StrToBytes.
	 */
	public static String charsetName = "GBK";
	
	/**
	 * Returns null both for an empty string and for an unsupported charset.
	 */
	public static byte[] StrToBytes(String data, String charsetName){
		byte[] output = null;
		if(data.length()>0)
		{
			try {
				output = data.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	    return output;
	}
	
	public static byte[] StrToBytes(String data){
		return StrToBytes(data, charsetName);
	}
	
	
	
	
	/**
	 * The tag must be two bytes when the low five bits of its first byte are all set, and one byte
	 * otherwise; a mismatch gives -1. The length uses the short form below 128, and 0x81, 0x82 or
	 * 0x83 followed by one to three length bytes above that. Over 16777215 gives -2. Returns the
	 * bytes written; for example, tag 9F02 with 6 data bytes writes 9F 02 06 plus the data,
	 * returning 9.
	 */
	public static int packTlv(byte[] out, int ioffset, byte[] tag, int tagLen,byte[] src,int srcLen){
		final int size = ioffset;
		if(tagLen<1 || tagLen>2 || ((tag[0]&0x1F)==0x1F && tagLen!=2) || ((tag[0]&0x1F)!=0x1F && tagLen!=1) ){
			return -1;
		}
		memcpy(out,ioffset,tag,0,tagLen);
		ioffset+=tagLen;
		if(srcLen < 128)
		{
			out[ioffset]	= (byte) (srcLen&0xFF) ;
			ioffset=ioffset+1;
			memcpy(out,ioffset,src,0,srcLen);
			ioffset=ioffset+srcLen;
		}
		else if(srcLen >= 128 && srcLen <= 255)
		{
			// Example: 200 data bytes give the header 81 C8.
			out[ioffset]	= (byte) 0x81 ;
			ioffset=ioffset+1;
			out[ioffset]	= (byte) (srcLen&0xFF) ;
			ioffset=ioffset+1;
			memcpy(out,ioffset,src,0,srcLen);
			ioffset=ioffset+srcLen;
		}
		else if(srcLen > 255 && srcLen <= 65535)
		{
			out[ioffset]	= (byte) 0x82 ;
			ioffset=ioffset+1;
			// Multi-byte lengths are written high byte first, as tlvParseData reads them back.
			out[ioffset]	= (byte) ((srcLen>>8)&0xFF);
			ioffset=ioffset+1;
			out[ioffset]	= (byte) (srcLen&0xFF) ;
			ioffset=ioffset+1;
			memcpy(out,ioffset,src,0,srcLen);
			ioffset=ioffset+srcLen;
		}else if(srcLen > 65535 && srcLen <= 16777215){
			out[ioffset]	= (byte) 0x83 ;
			ioffset=ioffset+1;
			out[ioffset]	= (byte) ((srcLen>>16)&0xFF);
			ioffset=ioffset+1;
			out[ioffset]	= (byte) ((srcLen>>8)&0xFF);
			ioffset=ioffset+1;
			out[ioffset]	= (byte) (srcLen&0xFF) ;
			ioffset=ioffset+1;
			memcpy(out,ioffset,src,0,srcLen);
			ioffset=ioffset+srcLen;
			
		}else{
			return -2;
		}
		return ioffset-size;
	}
	
	
	/**
	 * The value is encoded with charsetName before packing.
	 */
	public static int packTlv(byte[] out,int ioffset,byte[] tag, int tagLen,String src) 
	{
			byte[] temp = StrToBytes(src);
			return packTlv(out,ioffset,tag,tagLen,temp,temp.length);
	}
	
	/**
	 * Appends each record in vector order. Unlike the other overloads, this returns the end
	 * offset, not a byte count.
	 */
	public static int packTlv(byte[] out,int ioffset,Vector<EmvTlvData> tlvs){
		int size = tlvs.size();
		for(int i=0;i<size;i++){
			EmvTlvData temp = tlvs.get(i);
			ioffset+=packTlv(out,ioffset,temp.tag,temp.tagLen,temp.data,temp.dataLen);
		}
		return ioffset;
	}
	
	/**
	 * Walks from offset 0, reading a tag, then a length header, then skipping the value. It stops
	 * at the first failed parse, keeping the records added so far. Returns 0 if the last parse
	 * succeeded and 1 if it returned a negative value.
	 */
	public static int unPackTlv(Vector<EmvTlvData> tlv,byte[] src,int srclen){
		int offset = 0;
		int rezult = 0;
		while(offset < srclen){
			EmvTlvData tl = new EmvTlvData();
			if((rezult = tlvParseTag(tl,src,offset))<0){
				break;
			}
			offset+=rezult;
			if((rezult = tlvParseData(tl,src,offset))<0){
				break;
			}
			offset+=rezult;
			
			offset+=tl.dataLen;
			tlv.add(tl);
		}
		return (rezult >= 0)?0:1;
	}
	
	/**
	 * Keys are the tag as uppercase hex, such as "9F02", and values are the record data. A
	 * repeated tag keeps its last value, and a parse failure ends the map silently.
	 */
	public static HashMap<String ,byte[]> tlv2Map(byte[] src,int srcLen){
		HashMap<String,byte[]> hashMap = new HashMap<String,byte[]>();
		EmvTlvData tlv = null;
		int offset = 0;
		int rezult = 0;
		while(offset < srcLen){
			 tlv= new EmvTlvData();
			if((rezult = tlvParseTag(tlv,src,offset))<0){
				break;
			}
			offset+=rezult;
			if((rezult = tlvParseData(tlv,src,offset))<0){
				break;
			}
			offset+=rezult;
			offset+=tlv.dataLen;
			hashMap.put(hex2asc(tlv.tag,tlv.tagLen*2,0), tlv.data);
		}
		return hashMap;
	}
	
	/**
	 * Builds the same uppercase hex key as tlv2Map, so tag must hold exactly the tag bytes.
	 */
	public static byte[] getMapbytes(HashMap<String,byte[]>map,byte[] tag){
		return map.get(hex2asc(tag));
	}
	
	/**
	 * On the first record whose tag matches, stores where the tag starts in offset[0]. It stores
	 * the whole record length (tag plus header plus value) in length[0] and returns 0. Returns -1
	 * if no record matches.
	 */
	public static int tlvGetTagOff(byte[] tag,byte[] src,int srcLen,int[] offset,int[] length)
	{
		int foff = 0;
		int retvalue = 1;
		EmvTlvData tlv;
		while(retvalue!=0 && foff < srcLen)
		{
			tlv = new EmvTlvData();
			int rezult = 0;
			if((rezult = tlvParseTag(tlv,src,foff))<0){
				break;
			}
			if( tlv.tagLen==tag.length && memcmp(tlv.tag,tag,tlv.tagLen)==0 )
			{
				offset[0] = foff;
				retvalue = 0;
			}
			foff+=rezult;
			// A length that fails to parse after a match discards the match, so the result is -1.
			if((rezult = tlvParseData(tlv,src,foff))<0){
				retvalue = 1;
				break;
			}
			foff+=rezult;
			foff+=tlv.dataLen;
			
			if( retvalue == 0 )
			{
				length[0] = foff - offset[0];
			}
		}
		return retvalue==0?0:-1;
	}
	
	/**
	 * Chooses a one- or two-byte tag from the low five bits, as packTlv does. Returns that length,
	 * or -1 when src is null or offset lies outside it.
	 */
	public static int tlvParseTag(EmvTlvData dest,byte[] src,int offset){
		if(src == null || offset < 0 || offset >= src.length){
			return -1;
		}
		if((src[offset]&0x1F)==0x1F) dest.tagLen=2;
		else dest.tagLen=1;
		
		memcpy(dest.tag,0,src,offset,dest.tagLen);
		return dest.tagLen;
	}
	
	/**
	 * Decodes the length header at offset, stores the length and value in dest, and returns the
	 * header size. For example, 82 01 2C gives 300 with header size 3. A zero first byte or an
	 * unknown header returns 0 and leaves dest unchanged. A header or value that runs past src
	 * returns -1.
	 */
	public static int tlvParseData(EmvTlvData dest,byte[] src,int offset){
		if(src == null || offset < 0 || offset >= src.length){
			return -1;
		}
		int first = src[offset] & 0xFF;
		if( 0 == first )
		{
			return 0;
		}
		int hdrLen;
		if( 0x80 > first )
		{
			hdrLen = 1;
		}else if(0x81 == first )
		{
			hdrLen = 2;
		}
		else if(0x82 == first)
		{
			hdrLen = 3;
		}
		else if(0x83 == first)
		{          
			hdrLen = 4;
		}
		else
		{
			return 0;
		}
		if(src.length - offset < hdrLen){
			return -1;
		}
		int len;
		if(hdrLen == 1){
			len = first;
		}else if(hdrLen == 2){
			len = src[offset+1] & 0xFF;
		}else if(hdrLen == 3){
			// Matches the layout packTlv writes: high byte first.
			len = ((src[offset+1] & 0xFF)<<8)+(src[offset+2] & 0xFF);
		}else{
			len = ((src[offset+1] & 0xFF)<<16)+((src[offset+2] & 0xFF)<<8)+(src[offset+3] & 0xFF);
		}
		if(len > src.length - offset - hdrLen){
			return -1;
		}
		dest.dataLen = len;
		dest.setdata(src, offset+hdrLen, dest.dataLen);
		return hdrLen;
	}
	
	/**
	 * Returns the index of the first record with the same tag length and bytes, or -1.
	 */
	public static int tlvVectorGetPos(Vector<EmvTlvData> tlv,byte[] tag,int taglen){
		for(int i=0;i<tlv.size();i++){
			if(tlv.get(i).tagLen==taglen && memcmp(tlv.get(i).tag,tag,taglen)==0){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Checks the first byte before the full memcmp and returns the first match at or after
	 * startidx. When nothing matches, the result is 0.
	 */
	public static int FindStrInString(byte[] host,int startidx,byte[] subs){
		int ret = 0;
		for(int i = startidx;i<host.length;i++){
			if(host[i] == subs[0]){
				if(memcmp(subs,0,host,i,subs.length) == 0){
					return i;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * A negative end means "to the end of the string"; invalid bounds print the error and give "".
	 */
	public static String StrSubString(String data,int start,int end){
		String result = "";
		try{
		if(end >= 0){
			result = data.substring(start, end);
		}else{
			result = data.substring(start);
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copies in 1 KB chunks and overwrites any existing target. Returns false if the source is
	 * missing or any I/O step throws.
	 */
	public static Boolean copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;    
			int byteread = 0;    
			File oldfile = new File(oldPath);    
			if (oldfile.exists()) {  
				try (InputStream inStream = new FileInputStream(oldPath);
						FileOutputStream fs = new FileOutputStream(newPath)) {
				byte[] buffer = new byte[1024];    
				while ( (byteread = inStream.read(buffer)) != -1) {    
					bytesum += byteread;   
					fs.write(buffer, 0, byteread);  
				}    
				fs.flush();
				}
			}else{
				return false;
			}
		}catch (Exception e) {    
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the target directories, copies files and recurses into subdirectories. If oldPath is
	 * not a listable directory, list() returns null and the loop throws, giving false. Any failure
	 * returns false and leaves files copied so far in place.
	 */
	public static Boolean copyFolder(String oldPath, String newPath) {
		try {
			(new File(newPath)).mkdirs();
			File oldDir = new File(oldPath);    
			String[] file = oldDir.list();    
			File temp = null;    
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);    
				}    
				else {    
					temp = new File(oldPath + File.separator + file[i]);    
				}    
				
				if (temp.isFile()) {    
					try (FileInputStream input = new FileInputStream(temp);
							FileOutputStream output = new FileOutputStream(newPath + "/" +  (temp.getName()).toString())) {
					byte[] b = new byte[1024 * 5];    
					int len;    
					while ( (len = input.read(b)) != -1) {    
						output.write(b, 0, len);    
					}    
					output.flush();    
					}
				}    
				if (temp.isDirectory()) {
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);    
				}    
			}
		}    
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private static SoundPool soundPool = null;

	/**
	 * Keeps the first six and last four characters and replaces the rest with '*'. A 16-digit
	 * number shows 6 digits, 6 stars and 4 digits; fewer than 10 bytes give "".
	 */
	public static String ConvertBankCardFormat(String strBankcardNo){
		byte[] bBankcardNum = strBankcardNo.getBytes();
		
		int lnBankNumLen = bBankcardNum.length;
		
		if(lnBankNumLen < 10){
			return "";
		}
		for(int i = 6; i < (lnBankNumLen - 4); i++){
			bBankcardNum[i] = '*';
		}
		return BytesToStr(bBankcardNum);
	}
	
	/**
	 * A non-numeric substring throws NumberFormatException here, unlike the String overload, which
	 * returns 0 for bad input.
	 */
	public static String FormatAmountToShow(String inBuf, int iStartPos, int iLen)
	{
		long AmountToShow = Long.parseLong(Misc.StrSubString(inBuf, iStartPos,
				iStartPos + iLen));
		return FormatAmountToShow(AmountToShow);
	}
	
	/**
	 * Unparsable input is treated as 0, giving "0.00".
	 */
	public static String FormatAmountToShow(String amount)
	{
		long AmountToShow = 0;
		try{
			AmountToShow = Long.parseLong(amount);
		}catch(Exception ex)
		{
			
		}
		return FormatAmountToShow(AmountToShow);
	}
	
	/**
	 * Treats amount as minor units, so 12345 becomes "123.45". String.format uses the default
	 * locale, so the decimal separator may be a comma.
	 */
	public static String FormatAmountToShow(long amount)
	{
		return String.format("%.2f", amount / 100.00);
	}
	
	/**
	 * Same conversions as the FormatAmountToShow overloads.
	 */
	public static String AmountToShow(String inBuf,int iStartPos,int iLen)
	{
		long AmountToShow = Long.parseLong(Misc.StrSubString(inBuf, iStartPos, iStartPos+iLen));
		return AmountToShow(AmountToShow);
	}
	
	public static String AmountToShow(String amount)
	{
		long AmountToShow = 0;
		try{
			AmountToShow = Long.parseLong(amount);
		}catch(Exception ex)
		{
			
		}
		return AmountToShow(AmountToShow);
	}
	
	public static String AmountToShow(long amount){
		return String.format("%.2f", amount/100.00);
	}
	
	/**
	 * An empty string makes StrToBytes return null, so only a zero prefix is returned.
	 */
	public static byte[] Str2LLxx(String value){
		return byte2LLxx(Misc.StrToBytes(value));
	}
	
	public static byte[] Str2LLxx(String value, String charsetName){
		return byte2LLxx(Misc.StrToBytes(value, charsetName));
	}

	/**
	 * Prefixes the value with its length as two BCD bytes: 5 bytes give 00 05 and 123 give 01 23,
	 * so lengths fit up to 9999. A null value gives just 00 00.
	 */
	public static byte[] byte2LLxx(byte[] value) {
		
		byte[] temp = null;
		
		if( value != null ){
			temp = new byte[2+value.length];
			
			memcpy(temp,Misc.int2hex(value.length,2,1),2);
			
			memcpy(temp,2,value,0,value.length);
		}else{
			temp = new byte[2];
			
			memcpy(temp,Misc.int2hex(0, 2, 1) ,2);
			
		}
		
		
		return temp;
	}
	/**
	 * The prefix comes from len, and len bytes of value are copied, clamped to what value holds. A
	 * null value leaves the data zero.
	 */
	public static byte[] byte2LLxx(byte[] value,int len) {
		
		byte[] temp = new byte[2+(len)];
		
		memcpy(temp,Misc.int2hex(len,2,1),2);
		
		if( null != value )
		{
			memcpy(temp,2,value,0,len);
		}
		
		return temp;
	}
	
	public static byte[] byte2LLxx(int total_len,byte[]... cat) {
		byte[] temp = new byte[2+total_len];
		
		int offset = 0;
		
		// The prefix holds total_len, which must cover the data bytes; anything beyond it is dropped.
		offset += memcpy(temp,Misc.int2hex(total_len,2,1),2);
		
		// Each part is appended after the previous one; memcpy truncates any part that runs past
		// the buffer.
		for(byte[] data : cat){
			offset += memcpy(temp,offset,data,0,data.length);
		}
		return temp;
	}
	
	
	public static byte[] LLxx2Byte(byte[] data){
		return LLxx2Byte(data,0);
	}
	/**
	 * Reads the two prefix bytes as BCD by formatting them as hex and parsing that as decimal, so
	 * 01 23 gives 123. Non-decimal nibbles such as 0x1A fail parsing and give an empty array. A
	 * length longer than the data leaves zeros at the end.
	 */
	public static byte[] LLxx2Byte(byte[] data,int offset){
		byte[] out = new byte[0];
		if(data==null) return out;
		if(data.length<offset+2) return out;
		
		String in = String.format("%02x%02x", data[offset], data[offset+1]);
		
		int len = 0;
		try{
			len = Integer.parseInt(in);
		}catch( NumberFormatException e ){
			return out;
		}
		
		out = new byte[len];
		
		memcpy(out,0,data,offset+2,len);
		
		return out;
		
	}
	
	/**
	 * Concatenates into a buffer of exactly total_len bytes: extra input is cut off, and a short
	 * input leaves trailing zeros.
	 */
	public static byte[] bytecat(int total_len,byte[]... cat) {
		byte[] temp = new byte[total_len];
		
		int offset = 0;
		
		for(byte[] data : cat){
			offset += memcpy(temp,offset,data,0,data.length);
		}
		
		return temp;
	}
	
	/**
	 * Renders entries as key'value joined by '|', with null values as empty text. The order is
	 * whatever the map's iterator yields.
	 */
	public static String mapToString(Map map) {
		StringBuffer result = new StringBuffer();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry) iter.next();
			result.append(entry.getKey().toString()).append("'").append(
			null == entry.getValue() ? "" : entry.getValue().toString())
				.append(iter.hasNext() ? "|" : "");
		}
		return result.toString(); 
	}
	
	/**
	 * Counts the non-zero bytes and returns that many leading bytes of a copy in which non-zero
	 * bytes keep their positions. So {1,2,0,0} gives {1,2}. A null input prints the exception and
	 * returns null.
	 */
	public static byte[] replaceZero(byte[] b){
		try {
			int i = 0;
			byte[] bt = new byte[b.length];
			for (int j = 0; j < b.length; j++) {
				if (b[j] != 0) {
					bt[j] = b[j];
					i++;
				}
			}
			return Arrays.copyOf(bt,i);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
