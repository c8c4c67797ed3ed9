/*
 * Carries the PIN block, its KSN, length and key type.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class InputPinResult extends CommResult {

	public byte [] pinBlock;
	public byte [] pinKsn;
	public int pwdLen;
	public CommEnum.POSKEYTYPE keyType;
}
