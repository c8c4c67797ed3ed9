/*
 * Two text size choices: normal and large.
 */
package com.mf.mpos.lefu;

public enum Font {
	NORMAL, LARGE
}
