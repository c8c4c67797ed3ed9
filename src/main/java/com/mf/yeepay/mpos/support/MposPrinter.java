/*
 * Printer operations: initialise the printer, then print text or a bitmap, with each print
 * reporting its result through MposPrinterListener.
 */
package com.mf.yeepay.mpos.support;

import android.graphics.Bitmap;

/**
 * 
 * 打印机接口
 *
 */
public interface MposPrinter {
	
	/**
	 *初始化打印机
	 */
	boolean initPrinter();
	
	void printWithString(String msg, int bottomLineSize, MposPrinterListener listener);
	
	/**
	 * This overload of the text print also takes an MposPrinterFontSize.
	 */
	void printWithString(String msg,int bottomLineSize,MposPrinterFontSize fontSize, MposPrinterListener listener);

	void printWithBitmap(Bitmap bitmap,int bottomLineSize, MposPrinterListener listener);

}
