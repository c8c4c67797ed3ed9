/*
 * Carries a success flag and the returned check value bytes.
 */
package com.mf.mpos.pub.result;

public class LoadDukptResult extends CommResult{

	public boolean loadResult;
	public byte[]      checkvalue;
}
