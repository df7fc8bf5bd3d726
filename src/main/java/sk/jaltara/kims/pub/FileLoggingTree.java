/*
 * Timber tree that appends each log line to kimspub.log in the given directory, opening and
 * closing the file on every call. A line holds the time, tag and message; the priority and any
 * Throwable are not written.
 */
package sk.jaltara.kims.pub;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {

	private static final String LOG_FILE_NAME = "kimspub.log";
	private File externalFilesDir;

	public FileLoggingTree(File externalFilesDir) {
		// Here we initialize the object with any required data
		this.externalFilesDir = externalFilesDir;
	}

	/**
	 * Creates the directory when it is missing and returns null if that fails; FileWriter creates
	 * the file itself on the first write.
	 */
	private File getLogFile() {
		// Try to get the log file
		if (!externalFilesDir.exists()) {
			if (!externalFilesDir.mkdirs()) {
				Log.e("FileLoggingTree", "Failed to create log directory: " + externalFilesDir.getPath());
				return null;
			}
		}

		return new File(externalFilesDir, LOG_FILE_NAME);
	}

	@Override
	public void log(int priority, String tag, String message, Throwable t) {
		File logFile = getLogFile();
		if (logFile == null) {
			return;
		}

		// Uses local time in yyyy-MM-dd HH:mm:ss with a US locale; a null tag is printed as the
		// text null.
		String logMessage = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + " " + message + "\n";

		// Append mode keeps earlier lines, and try-with-resources closes the writer even when the
		// write fails, in which case the error goes only to Logcat.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
			writer.write(logMessage);
		} catch (IOException e) {
			Log.e("FileLoggingTree", "Error writing log file", e);
		}
	}
}
