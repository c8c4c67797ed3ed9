/*
 * Horizontal placement choices for content on a line.
 */
package com.mf.mpos.lefu;

public enum AlignPosition {
	LEFT, CENTER, RIGHT
}
