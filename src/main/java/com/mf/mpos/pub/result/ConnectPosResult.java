/*
 * bConnected reports whether the reader link is up, apart from the exchange outcome.
 */
package com.mf.mpos.pub.result;

public class ConnectPosResult extends CommResult {
	public boolean bConnected;
}
