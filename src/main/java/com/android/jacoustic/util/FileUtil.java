package com.android.jacoustic.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where downloads go, and files as Base64 text for upload.
 */
public class FileUtil {

	/**
	 * The file a chapter is downloaded to: download/<bookId>/<chapterId> in the app's external
	 * files folder (internal where there is none). The folder is made here.
	 */
	public static String getDownloadPath(Context context, String bookId, String chapterId) {
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File dir = new File(new File(root, "download"), bookId);
		dir.mkdirs();
		return new File(dir, chapterId).getAbsolutePath();
	}

	/**
	 * The whole file as Base64 text (Base64.DEFAULT); "" when it can't be read.
	 */
	public static String fileToBase64String(File file) {
		byte[] data = new byte[(int) file.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
}
