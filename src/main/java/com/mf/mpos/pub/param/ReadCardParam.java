/*
 * Holds the settings for a card-read transaction request and writes them onto a Request in
 * setMessageSend. The field order there is the message layout, so reordering the puts changes what
 * the device receives. Several values use sentinels that fall back to derived values when unset. A
 * null transName becomes a locale-based label, an authAmount of -1 becomes amount, and null tags
 * come from Controler.GetTags(transType). An emvTransactionType of 0xff is replaced by
 * UpayPub.get_emv_trans_type(transType). The other fields start with fixed defaults and are sent
 * as stored.
 */
package com.mf.mpos.pub.param;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.UpayPub;
import com.mf.mpos.util.Misc;
import com.dorvafen.j.Request;

import java.util.List;
import java.util.Locale;

public class ReadCardParam {

	private byte cardTimeout = 60;
	private String transName = null;
	public byte getTrackEncryptType() {
		return trackEncryptType;
	}

	public void setTrackEncryptType(byte trackEncryptType) {
		this.trackEncryptType = trackEncryptType;
	}

	public byte getEmvTransactionType() {
		return emvTransactionType;
	}

	public void setEmvTransactionType(byte emvTransactionType) {
		this.emvTransactionType = emvTransactionType;
	}

	public byte getRequiretype() {
		return requiretype;
	}

	public void setRequiretype(byte requiretype) {
		this.requiretype = requiretype;
	}

	public interface onStepListener {
		public void onStep(byte nStep);
	}

	private byte cardmode = 7;
	private long amount = 0;
	/**
	 * -1 marks the value as unset, and getAuthAmount then returns amount instead. Any other value,
	 * including 0, is sent as given.
	 */
	private long authAmount = -1;
	private long otherAmount = 0;
	/**
	 * Null here makes getTags ask Controler for the tag list of the current transType on every
	 * call.
	 */
	private List<byte[]> tags = null;
	private CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_BALANCE;
	private CommEnum.EMVEXECTYPE emvexectype = CommEnum.EMVEXECTYPE.FULL;
	private CommEnum.ECASHPERMIT ecashpermit = CommEnum.ECASHPERMIT.FORBIT;
	/**
	 * Sent as the ASCII character '1' or '0', not as the byte values 1 or 0.
	 */
	boolean forceonline = true; // 强制联机判断
	private byte pinInput = 0x01;
	private byte pinMaxLen = 12;
	private byte pinTimeout = 60;
	/**
	 * Sent padded with spaces to at least six characters. A longer value is not cut short, so it
	 * lengthens the message.
	 */
	private String lsh = "";
	private byte requiretype = 0;

	public int getAmountTimeout() {
		return amountTimeout;
	}

	public void setAmountTimeout(int amountTimeout) {
		this.amountTimeout = amountTimeout;
	}

	public long getPinPassAmt() {
		return pinPassAmt;
	}

	public void setPinPassAmt(long pinPassAmt) {
		this.pinPassAmt = pinPassAmt;
	}

	public onStepListener getOnSteplistener() {
		return onSteplistener;
	}

	public void setOnSteplistener(onStepListener onSteplistener) {
		this.onSteplistener = onSteplistener;
	}

	public String getLsh() {
		return lsh;
	}

	public void setLsh(String lsh) {
		this.lsh = lsh;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public boolean isForceonline() {
		return forceonline;
	}

	public void setForceonline(boolean forceonline) {
		this.forceonline = forceonline;
	}

	private boolean allowfallback = true;
	private String orderid = "";
	private int amountTimeout = 60;
	private long pinPassAmt = 0;
	private onStepListener onSteplistener;
	/**
	 * 0xff marks the value as unset, and setMessageSend then derives the type from transType.
	 */
	private byte emvTransactionType = (byte) 0xff;
	private byte trackEncryptType = 0;

	public byte getCardTimeout() {
		return cardTimeout;
	}

	public void setCardTimeout(byte cardTimeout) {
		this.cardTimeout = cardTimeout;
	}

	public String getTransName() {
		if (transName == null) {
			// The check matches when the text of Controler.locale contains the text of
			// Locale.CHINA. Outside that locale, only sale and balance get labels, and every other
			// type falls through to its enum name. For example, FUNC_REFUND in an English locale
			// yields "FUNC_REFUND".
			if (!Controler.locale.toString().contains(Locale.CHINA.toString())) {
				switch (transType) {
				case FUNC_SALE:
					return "Sale";
				case FUNC_BALANCE:
					return "Balance";
				}
			} else {
				switch (transType) {
				case FUNC_SALE:
					return "消费";

				case FUNC_BALANCE:
					return "余额查询";

				case FUNC_VOID_SALE:
					return "消费撤销";

				case FUNC_REFUND:
					return "退货";
				}
			}
			return transType.name();
		} else

			return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public byte getCardmode() {
		return cardmode;
	}

	public void setCardmode(byte cardmode) {
		this.cardmode = cardmode;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getAuthAmount() {
		// Reads the -1 sentinel, so with authAmount unset and amount 500 this returns 500.
		if (authAmount == -1)
			return amount;
		return authAmount;
	}

	public void setAuthAmount(long authAmount) {
		this.authAmount = authAmount;
	}

	public long getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(long otherAmount) {
		this.otherAmount = otherAmount;
	}

	public List<byte[]> getTags() {
		// The fallback is not stored. setMessageSend calls this twice, so both calls must return
		// the same tags or the array sizing breaks.
		if (null == tags)
			return Controler.GetTags(transType);
		return tags;
	}

	public void setTags(List<byte[]> tags) {
		this.tags = tags;
	}

	public CommEnum.TRANSTYPE getTransType() {
		return transType;
	}

	public void setTransType(CommEnum.TRANSTYPE transType) {
		this.transType = transType;
	}

	public CommEnum.EMVEXECTYPE getEmvexectype() {
		return emvexectype;
	}

	public void setEmvexectype(CommEnum.EMVEXECTYPE emvexectype) {
		this.emvexectype = emvexectype;
	}

	public CommEnum.ECASHPERMIT getEcashpermit() {
		return ecashpermit;
	}

	public void setEcashpermit(CommEnum.ECASHPERMIT ecashpermit) {
		this.ecashpermit = ecashpermit;
	}

	public byte isPinInput() {
		return pinInput;
	}

	public void setPinInput(byte pinInput) {
		this.pinInput = pinInput;
	}

	public byte getPinMaxLen() {
		return pinMaxLen;
	}

	public void setPinMaxLen(byte pinMaxLen) {
		this.pinMaxLen = pinMaxLen;
	}

	public byte getPinTimeout() {
		return pinTimeout;
	}

	public void setPinTimeout(byte pinTimeout) {
		this.pinTimeout = pinTimeout;
	}

	public boolean isAllowfallback() {
		return allowfallback;
	}

	public void setAllowfallback(boolean allowfallback) {
		this.allowfallback = allowfallback;
	}

	public void setMessageSend(Request out) {
		out.put(cardmode);
		out.put(cardTimeout);
		out.put((byte) 0x01);
		out.putVar(getTransName());
		// An amount of 0 goes out as an empty string, not as "0".
		out.putVar(amount == 0 ? "" : String.valueOf(amount));
		out.put(Controler.s_nManufacturerID);
		// The decimal text is filled with '0' to 12 characters by Misc.fillstr and converted by
		// Misc.asc2hex. It is then written as a fixed six-byte field, and otherAmount on the next
		// line gets the same treatment.
		out.putFixed(Misc.asc2hex(Misc.fillstr(String.valueOf(getAuthAmount()), "0", 12, 0), 0, 12, 0), 6);
		out.putFixed(Misc.asc2hex(Misc.fillstr(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0), 6);
		byte emv_trans_type = 0;
		// An explicitly set type takes priority, and only the 0xff sentinel falls back to the
		// mapping from transType.
		if (getEmvTransactionType() != (byte) 0xff) {
			emv_trans_type = getEmvTransactionType();
		} else {
			emv_trans_type = UpayPub.get_emv_trans_type(transType);
		}
		out.put(emv_trans_type);
		// The first pass sums the tag lengths to size one array, and the second copies each tag in
		// list order. The tags go out joined, with no count or separator.
		int nLen = 0;
		for (byte[] tag : getTags())
			nLen += tag.length;
		byte[] allTags = new byte[nLen];
		nLen = 0;
		for (byte[] tag : getTags()) {
			System.arraycopy(tag, 0, allTags, nLen, tag.length);
			nLen += tag.length;
		}
		out.put(allTags);
		out.put(emvexectype.toByte());
		out.put(ecashpermit.toByte());
		out.put(forceonline ? (byte) '1' : (byte) '0');
		out.put(pinInput);
		out.put(pinMaxLen);
		out.put(pinTimeout);
		out.put(allowfallback ? (byte) 1 : (byte) 0);
		out.put(String.format("%-6s", lsh));
		out.putVar(orderid);
		out.put(requiretype);
		out.put(getTrackEncryptType());

	}

	/**
	 * Writes the same orderid field that setOrderid sets, so whichever is called last wins.
	 */
	public void setMposFourthLineContent(String content) {
		this.orderid = content;
	}

	/**
	 * Writes the same requiretype field as setRequiretype.
	 */
	public void setRequireReturnCardNo(byte isNeedReturn) {
		this.requiretype = isNeedReturn;
	}

}
