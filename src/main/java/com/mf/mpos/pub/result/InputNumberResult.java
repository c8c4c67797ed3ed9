/*
 * Carries an input flag byte and the entered text.
 */
package com.mf.mpos.pub.result;

public class InputNumberResult extends CommResult {
	public byte binput;
	public String content;
}
