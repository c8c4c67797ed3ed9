/*
 * Result of a CA public key operation, with the exchange outcome from CommResult.
 */
package com.mf.mpos.pub.result;

public class ICPublicKeyResult extends CommResult {
	/** What the reader returned: the list read, or nothing for the other actions. */
	public byte[] data;
}
