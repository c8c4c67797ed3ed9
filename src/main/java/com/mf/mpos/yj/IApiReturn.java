/*
 * The value arrives as Object, so receivers cast it to the type the task produced.
 */
package com.mf.mpos.yj;

/**
 * Receives the value a long task returned. ApiExecutorService recognises the listener argument by
 * its public OnReturn method.
 */
public interface IApiReturn {
	void OnReturn(Object ret);
}
