/*
 * Reports how one print call ended: success, failure with a message, or out of paper.
 */
package com.mf.yeepay.mpos.support;

public interface MposPrinterListener {
	void printSuccess();

	void printFailure(String msg);
	
	/** 
	 * 缺纸
	 */
	void outOfPaper();

}
