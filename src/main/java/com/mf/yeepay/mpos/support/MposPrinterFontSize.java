/*
 * Three print sizes, smallest first; nothing here ties them to point sizes.
 */
package com.mf.yeepay.mpos.support;

/**
 * 打印字体大小
 */
public enum MposPrinterFontSize {
	SMALL,
	MEDIUM,
	LARGE
}
