/*
 * Public fields for date, time, trade type and amounts; tradeType is boxed and can be null.
 */
package com.mf.mpos.lefu;

public class MPosQPBOCStartTradeParameter {
	public String date;
	public String time;
	public Byte tradeType;
	public String tradeAmount;
	public String otherAmount;
}
