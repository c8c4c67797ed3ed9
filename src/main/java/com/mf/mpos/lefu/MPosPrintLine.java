/*
 * Data for one print line: page, alignment, font, data type and content bytes. Page and content
 * are package-private.
 */
package com.mf.mpos.lefu;

public class MPosPrintLine {
	byte page;
	public AlignPosition alignPosition;
	public Font font;
	public DataType dataType;
	byte[] content;
}
