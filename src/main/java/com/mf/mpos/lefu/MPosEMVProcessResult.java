/*
 * Holds three strings: track 2 data, expiry and PAN serial. Each sits behind a setter and getter
 * pair. Nothing is checked, so each getter returns null until its setter has run.
 */
package com.mf.mpos.lefu;

public class MPosEMVProcessResult {
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setExpireData(String expireData) {
		this.expireData = expireData;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

	public String getTrack2() {
		return this.track2;
	}

	public String getExpireData() {
		return this.expireData;
	}

	public String getPanSerial() {
		return this.panSerial;
	}
	private String track2;
	private String expireData;
	private String panSerial;

}
