package com.mf.yeepay.mpos.support;

/**
 * Device screen. Each message goes to the line number given by the caller.
 */
public interface MposLCD {
	/**
	 * 在LCD上面显示信息
	 * @param msg   显示的消息内容
	 * @param line  显示的行的位置,第几行
	 */
	void showMesg(String msg, int line);

    /**
     * 清除LCD的显示信息，清屏
     */
	void clear();
}
