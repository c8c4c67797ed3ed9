/*
 * Carries the MAC the reader computed and the random value returned with it, beside the inherited
 * exchange outcome.
 */
package com.mf.mpos.pub.result;

public class CalMacResult extends CommResult {

	public byte[] macvalue;
	public byte[] macrandom;
}
