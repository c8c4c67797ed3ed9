/*
 * Callback that receives an error as a numeric code and a message.
 */
package com.mf.mpos.lefu;

public interface IOnError {
	void onError(int code, String msg);
}
