package com.syvavio.android.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {
	private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

	/**
	 * Absolute path of a file in the app's internal files folder. The file need not exist.
	 */
	public static String getInternalStorageFilePath(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).getAbsolutePath();
	}

	/**
	 * Copies an asset over a file in the internal files folder. Returns the file's absolute
	 * path, or null when the asset cannot be copied.
	 */
	public static String writeAssetsToInternalStorage(Context context, String assetName, String fileName) {
		String filePath = getInternalStorageFilePath(context, fileName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(filePath);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return filePath;
		} catch (IOException e) {
			logger.warn("Copy asset {} failed: {}", assetName, e.getMessage());
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
