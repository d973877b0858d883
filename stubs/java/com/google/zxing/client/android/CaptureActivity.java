// Stand-in for the ZXing Barcode Scanner app (outside code that can't be had here): there is no
// camera, so the "scanned" picture is an image file named by the system property
// "zxing.scan.file" (e.g. -Dzxing.scan.file=/tmp/qr.png). It answers the
// com.google.zxing.client.android.SCAN intent by decoding that file with ZXing core: RESULT_OK
// with the extras "SCAN_RESULT" (the text) and "SCAN_RESULT_FORMAT", or RESULT_CANCELED when the
// property is unset or the file can't be read or decoded.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
	public static final String SCAN_FILE_PROPERTY = "zxing.scan.file";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Result result = decode(System.getProperty(SCAN_FILE_PROPERTY));
		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent("com.google.zxing.client.android.SCAN");
			data.putExtra("SCAN_RESULT", result.getText());
			data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static Result decode(String path) {
		if (path == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		try {
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)));
			return new MultiFormatReader().decode(image);
		} catch (ReaderException e) {
			return null;
		}
	}
}
