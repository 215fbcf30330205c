/*
 * Static utility with a private constructor. Only the "QR_CODE_MODE" mode adds a format; any other
 * or missing SCAN_MODE returns an empty vector.
 */
package com.lordavo.guide.qrscanner.qrcode;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

/**
 * Turns a scan intent's SCAN_MODE into the barcode formats to look for. An empty result lets the
 * reader try every format.
 */
public final class DecodeFormatManager {

	private DecodeFormatManager() {
	}

	public static Vector<BarcodeFormat> parseDecodeFormats(Intent intent) {
		Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
		if ("QR_CODE_MODE".equals(intent.getStringExtra("SCAN_MODE"))) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		return formats;
	}
}
