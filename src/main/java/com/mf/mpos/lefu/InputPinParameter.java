/*
 * Mutable holder for a card number, an amount and a timeout. Each setter only assigns its public
 * field, so the fields can also be written directly.
 */
package com.mf.mpos.lefu;

public class InputPinParameter {
	public String cardNO;
	public String amount;
	public long timeout;

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
