/*
 * Public fields for raw flow bytes, amount, PAN, PAN serial and post date and time.
 */
package com.mf.mpos.lefu;

public class MPosQpbocReadFlowResult {
	public byte[] flowData;
	public String amount;
	public String pan;
	public String panSerial;
	public String postDate;
	public String postTime;

}
