package com.mf.yeepay.mpos.support;

/**
 * Events from MPosCardReader.readCard. Each success method carries the MposCardInfo filled so far.
 */
public interface MposCardListener {
	/** 正在等待刷卡时回调 */
    void notifyReadCard();

    /**
	 * 正在等待输入密码时回调
	 */
	void notifyPinInput();

	/**
	 * 取消读卡
	 */
	void cancelReadCard();

	/**
	 * 取消输入密码
	 */
	void cancelPinInput();

	/**
	 * 刷卡失败
	 */
	void failReadCard();
    
    
    /**
     * 读卡成功，得到数据
     * @param cardInfo 读卡信息
     */
    void readCardSuccess(MposCardInfo cardInfo);
    
    /**
     * 密码输入完成，得到加密后的密码
     *@param cardInfo 读卡信息
     */
    void inputPinSuccess(MposCardInfo cardInfo);
    
    
    /**
     * emv二次认证完成，返回新的 EMV 数据
     * @param cardInfo 读卡信息
     */
    void emvSecondIssuanceSuccess(MposCardInfo cardInfo);
    
}
