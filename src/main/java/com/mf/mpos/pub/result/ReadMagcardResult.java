/*
 * Holds the fields of a magnetic-stripe read: PAN, expiry, service code, track data with lengths,
 * random data and PAN mask.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadMagcardResult extends CommResult {
	public boolean readResult;
	public String sPan;
	public String sExpData;
	public byte[] serviceCode = new byte[16];
	public int track2Len;
	public int track3Len;
	public String sTrack2;
	public String sTrack3;
	public byte[] randomdata;
	public CommEnum.PANMASK panMask;
	

}
