/*
 * Carries EMV card fields and raw TLV bytes, all filled in by callers.
 */
package com.mf.mpos.pub.result;

public class GetEmvDataResult extends CommResult {

	public int nDatalen;
	public String pansn;
	public String pan;
	public String track2;
	public String expiredate;
	public byte[] randomdata;
	public byte[] tlvData;
}
