package com.telvarix.android.io;

import com.telvarix.apex.diagnostics.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

	private static final String TAG = FileUtils.class.getName();

	/**
	 * Deletes the file at the path; nothing happens when there is none.
	 */
	public static void deleteFile(String inPath) {
		File file = new File(inPath);
		if (file.exists() && !file.delete()) {
			Log.error(TAG, "Could not delete %s", inPath);
		}
	}

	/**
	 * Writes the string to the file at the path (UTF-8), replacing what was there.
	 */
	public static void writeToFile(String inContent, String inPath) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(inPath), "UTF-8");
			writer.write(inContent);
		} catch (IOException e) {
			Log.error(TAG, "Could not write %s because %s", inPath, e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.error(TAG, "Could not close %s because %s", inPath, e.getMessage());
				}
			}
		}
	}

	/**
	 * @return the part of the path after its last '/' (the file name)
	 */
	public static String getLastPathComponent(String inPath) {
		return inPath.substring(inPath.lastIndexOf('/') + 1);
	}
}
