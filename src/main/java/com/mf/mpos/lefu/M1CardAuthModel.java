/*
 * Setter contract for a card crypt string, a sector number and a crypt type.
 */
package com.mf.mpos.lefu;

public interface M1CardAuthModel {
	public void setCardCrypt(String cardCrypt);

	public void setSectorNo(int sectorNo);

	public void setCyptType(String cyptType);
}
