/*
 * Every result class inherits this link outcome. It starts as NOERROR, so a result counts as
 * failed only when the exchange code sets another value.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Base of every result: how the exchange with the reader ended.
 */
public class CommResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;

	public boolean isSucc() {
		return commResult == CommEnum.COMMRET.NOERROR;
	}
}
