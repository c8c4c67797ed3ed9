/*
 * Carries IC card data bytes, which stay null until setICCardData stores an array.
 */
package com.mf.mpos.lefu;

public class StartPBOCResult {
	public byte[] getPwdData() {
		return null;
		}
	byte[] icdata = null;

	public void setICCardData(byte[] icdata) {
		this.icdata = icdata;
	}

	public byte[] getICCardData() {
		return this.icdata;
	}
}
