/*
 * Kinds of content an item can carry.
 */
package com.mf.mpos.lefu;

public enum DataType {
	TEXT, BARCODE, QRCODE, IMAGE
}
