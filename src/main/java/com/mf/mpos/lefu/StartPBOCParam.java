/*
 * Collects the options for starting a transaction: flags that forbid contact, contactless or
 * forbidMagicCard entry, a force-online flag, a transaction type, two amounts, a date and a time.
 * Each setter only assigns its public field, so callers may also set fields directly.
 */
package com.mf.mpos.lefu;

public class StartPBOCParam {
	public boolean forbidContactCard;
	public boolean forbidContactlessCard;
	public boolean forbidMagicCard;
	public boolean forceOnline;
	/**
	 * Boxed, so an unset type stays null, unlike the boolean flags, which default to false.
	 */
	public Byte transactionType;
	public String authorizedAmount;
	public String otherAmount;
	public String date;
	public String time;

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Takes a primitive and boxes it, so once this setter runs the field is no longer null.
	 */
	public void setTransactionType(byte transactionType) {
		this.transactionType = Byte.valueOf(transactionType);
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public void setForbidContactCard(boolean forbidContactCard) {
		this.forbidContactCard = forbidContactCard;
	}

	public void setForbidContactlessCard(boolean forbidContactlessCard) {
		this.forbidContactlessCard = forbidContactlessCard;
	}

	public void setForbidMagicCard(boolean forbidMagicCard) {
		this.forbidMagicCard = forbidMagicCard;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}
}
