/*
 * Small file helpers that report failure through a boolean or null return plus a log entry instead
 * of throwing. copyFile opens both files and hands the byte loop to copyStream, closing the output
 * before the input. isFileExist is the check EnvUtils uses for its config file.
 */
package com.zenrivio.csp.utils;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Returns false for a null context, a null or empty path, or any IOException while opening,
	 * copying or closing; the destination is overwritten, not appended to.
	 */
	public static boolean copyFile(Context context, String fromFile, String toFile) {
		boolean isSuccess = true;
		if (context == null || null == fromFile || fromFile.isEmpty() || null == toFile || toFile.isEmpty()) {
			Tracer.e(TAG, "copyFile fails - invalid parameters");
			isSuccess = false;
		} else {
			try {
				InputStream in = new FileInputStream(fromFile);
				try {
					OutputStream out = new FileOutputStream(toFile);
					try {
						isSuccess = copyStream(in, out);
						// flush and close still run after copyStream reports a failure, and their
						// IOException also turns the result to false.
						out.flush();
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Tracer.e(TAG, "copyFile fails - "+e.toString());
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, so 2500 bytes are written as 1024,
	 * 1024 and 452; it never closes either stream, because the caller owns both.
	 */
	public static boolean copyStream(InputStream is, OutputStream os) {
		boolean result = false;
		if (null == is || null == os) {
			Tracer.e(TAG, "copyStream fails - invalid arguments");
		} else {
			try {
				final int BUFFER = 1024;
				byte[] buffer = new byte[BUFFER];
				int readCount = 0;
				do {
					readCount = is.read(buffer);
					if (readCount > 0) {
						os.write(buffer, 0, readCount);
					}
				} while (readCount > 0);
				result = true;
			} catch (IOException e) {
				Tracer.e(TAG,"copyStream fails - "+e.toString());
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns File.delete's result, which is false for a missing file; it returns false without
	 * touching the disk for a null or empty path.
	 */
	public static boolean deleteFile(String targetDirPath) {
		boolean result = false;
		if (targetDirPath != null && !targetDirPath.isEmpty()) {
			File targetFile = new File(targetDirPath);
			result = targetFile.delete();
		} else {
			Tracer.e(TAG, "deleteFile fails - invalid arguments ");
			result = false;
		}
		return result;
	}
	
	/**
	 * The context is only null-checked; the result is File.exists, and false for any null
	 * argument.
	 */
	public static boolean isFileExist(Context context, File fileName){
		
		boolean result = false;
		if(context == null || fileName == null){
			Tracer.e(TAG,"isFileExist fails - invalid parameters");
		} else if(fileName.exists()){
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns a File for the old path whether or not the rename succeeded, and returns null only
	 * for a null or empty name; a failed rename is only logged.
	 */
	public static File renameFile(String oldFileName, String newFileName) {
		File result = null;
		if (oldFileName == null || oldFileName.isEmpty() || newFileName == null || newFileName.isEmpty()) {
			Tracer.e(TAG, "renameFile fails - invalid arguments ");
		} else {
			File dir = new File(oldFileName);
			boolean isRenameComplete = dir.renameTo(new File(newFileName));
			if (!isRenameComplete) {
				Tracer.e(TAG, "renameFile fails rename to " + newFileName);
			}
			result = dir;
		}
		return result;
	}

}
