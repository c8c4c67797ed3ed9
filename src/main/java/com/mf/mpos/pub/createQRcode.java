/*
 * Builds a QR bitmap for the reader's screen. ZXing first measures the symbol at its smallest
 * size, then Controler packs the same text at that width.
 */
package com.mf.mpos.pub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * A QR code at its own size (one pixel a module), packed as Controler.ShowBitMap shows it.
 */
public class createQRcode {
	public static class QrData {
		public int width;
		public byte[] buffer;
	}

	/** width stays 0 when the text can't be encoded. */
	public static QrData createQR(String text) {
		QrData qr = new QrData();
		try {
			// A requested size of 0 by 0 makes ZXing return the matrix at one pixel a module,
			// margin included, so getWidth is the smallest usable width.
			int width = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0).getWidth();
			qr.buffer = Controler.createQRcodeImage(width, text);
			qr.width = width;
		} catch (WriterException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return qr;
	}
}
