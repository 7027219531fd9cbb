/*
 * Wraps android.util.Log: log and both debug overloads write at debug level only while the static
 * debug flag is true, whereas warn and error write regardless of it.
 */
package com.fm.openinstall.util;

import android.util.Log;

/**
 * 日志工具，log 和 debug 只在调试模式下输出
 */
public final class Logger {

	private static final String TAG = "OpenInstall";

	/** 调试模式开关，由 OpenInstall.setDebug 设置 */
	public static boolean debug = false;

	public static void log(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		error(TAG, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
