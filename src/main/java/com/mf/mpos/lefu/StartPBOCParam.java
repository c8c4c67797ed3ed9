package com.mf.mpos.lefu;

/**
 * Parameters for starting a PBOC transaction; every setter only assigns its public field.
 */
public class StartPBOCParam {
	public boolean forbidContactCard;
	public boolean forbidContactlessCard;
	public boolean forbidMagicCard;
	public boolean forceOnline;
	/**
	 * A boxed Byte that stays null until setTransactionType is called.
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
	 * Boxes the primitive so that a set value can be told apart from an unset null.
	 */
	public void setTransactionType(byte paramByte) {
		this.transactionType = Byte.valueOf(paramByte);
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public void setForbidContactCard(boolean paramBoolean) {
		this.forbidContactCard = paramBoolean;
	}

	public void setForbidContactlessCard(boolean paramBoolean) {
		this.forbidContactlessCard = paramBoolean;
	}

	public void setForbidMagicCard(boolean paramBoolean) {
		this.forbidMagicCard = paramBoolean;
	}

	public void setForceOnline(boolean paramBoolean) {
		this.forceOnline = paramBoolean;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}
}
