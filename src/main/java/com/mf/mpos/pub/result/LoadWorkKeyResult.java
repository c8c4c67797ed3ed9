/*
 * MposDevicemf.loadWorkingKey returns loadResult directly, without looking at the exchange
 * outcome.
 */
package com.mf.mpos.pub.result;

public class LoadWorkKeyResult extends CommResult {

	public boolean loadResult;
}
