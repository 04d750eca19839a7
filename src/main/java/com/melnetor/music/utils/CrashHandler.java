/*
 * Once init has been called, the single instance appends each uncaught exception to a file, with
 * the time and thread name. It then passes the exception to the handler that was installed before.
 */
package com.melnetor.music.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Appends uncaught exceptions to a log file on external storage, then hands them on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefault;
	private String mPath;

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * path is relative to external storage, e.g. "log/jidou_music.log".
	 */
	public void init(String path) {
		mPath = path;
		// Skipping a repeat install keeps mDefault from pointing at this handler, which would make
		// uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefault = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File log = new File(Environment.getExternalStorageDirectory(), mPath);
			log.getParentFile().mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(log, true));
			writer.println(new java.util.Date() + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefault != null) {
			mDefault.uncaughtException(thread, ex);
		}
	}
}
