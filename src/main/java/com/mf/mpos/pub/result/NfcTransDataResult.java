package com.mf.mpos.pub.result;

/**
 * transDataResult defaults to false, so an unset result reads as failure.
 */
public class NfcTransDataResult extends CommResult {

	/**
	 * M1 代表交易成功还是交易失败
	 */
	public boolean transDataResult;
	/**
	 * M1 返回的卡片数据
	 */
	public byte [] data;
}
